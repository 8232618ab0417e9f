/*
 * Runs one MPS job once for all tests and then only inspects what it left behind. runJob makes the
 * key stores, the spec and a file of five Emerald messages, and picks four free ports. It fills
 * them into the JOB template and runs the job to its end. The send module replays the file to four
 * socket transports: a plain TCP server, an SSL server, the ems service's own server and a
 * filtering server. The first two servers store byte copies, the service server counts what it
 * gets, and the last stores what passes two filters. The tests compare files, decode them with
 * read, and query transport status. plainClientRefusedBySslServer builds its own pair of
 * interfaces and needs nothing from the run.
 */
package com.lorsalix.mps.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorsalix.emerald.message.EmeraldInterface;
import com.lorsalix.emerald.message.EmeraldMessage;
import com.lorsalix.emerald.message.EmeraldMessageDispatch;
import com.lorsalix.emerald.message.EmeraldMessageField;
import com.lorsalix.emerald.message.EmeraldMessageFieldTypes;
import com.lorsalix.emerald.message.EmeraldMessageSource;
import com.lorsalix.emerald.message.EmeraldTransport;
import com.lorsalix.emerald.message.EmeraldTransportServer;
import com.lorsalix.emerald.message.EmeraldTransportSocket;
import com.lorsalix.mps.MessageProcessingSystem;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Emerald-over-TCP jobs, all in one MPS run: the sending part (a file_in input feeding an
 * EmeraldOutputModule with four socket transports) starts before the servers of the receiving
 * part listen, so each client reconnects.
 */
public class EmeraldTcpJobTest implements EmeraldMessageFieldTypes {

    /**
     * The field is static, so JUnit gives one directory to the whole class; every file name in
     * runJob, read and the job template resolves against it.
     */
    @TempDir
    static File dir;

    /**
     * Set by runJob; serviceInterfaceAndTransportStatus reaches the send module through it after
     * the run.
     */
    static MessageProcessingSystem mps;
    /**
     * Index i is symbol P(i+1): 0 is tcpin, 1 is sslin, 2 is the ems service server, 3 is filtin.
     * The send module lists its socket transports in the same order, so its transport i talks to
     * ports[i].
     */
    static int[] ports = new int[4];

    /**
     * $Dir and $P1..$P4 are replaced from the symbol Properties built in runJob. The filtin
     * Input_Filter allows m2 m3 m4, which the Name_Map ties to 258..260 (0x102..0x104). So of the
     * five ids 0x101..0x105 it drops the two the map does not name, and filt then lets through
     * only m2 and m4.
     */
    static final String JOB =
        "<MPS-Job>\n"
        + "  <Modules>\n"
        + "    <Service-Module name=\"ems\" class=\"com.lorsalix.mps.net.EmeraldMessageService\">\n"
        + "      <Global_Specifications>$Dir/t.spec</Global_Specifications>\n"
        + "      <Name_Map><m2 message_id=\"258\"/><m3 message_id=\"259\"/><m4 message_id=\"260\"/></Name_Map>\n"
        + "      <Interfaces><svcnet><Transports><server port=\"$P3\" host=\"127.0.0.1\"/></Transports></svcnet></Interfaces>\n"
        + "    </Service-Module>\n"
        + "    <Input-Module name=\"tcpin\" class=\"com.lorsalix.mps.net.EmeraldInputModule\">\n"
        + "      <Transports><server port=\"$P1\" host=\"127.0.0.1\" quit_after=\"1\"/></Transports>\n"
        + "    </Input-Module>\n"
        + "    <Processing-Module name=\"store\" class=\"com.lorsalix.mps.net.EmeraldOutputModule\">\n"
        + "      <Transports><file name=\"$Dir/plain.em\"/></Transports>\n"
        + "    </Processing-Module>\n"
        + "    <Input-Module name=\"sslin\" class=\"com.lorsalix.mps.net.EmeraldInputModule\">\n"
        + "      <Transports><server port=\"$P2\" host=\"127.0.0.1\" quit_after=\"1\""
        + " socket_wrapper=\"SSL(keystore=$Dir/server.p12 keystore_pw=secret)\"/></Transports>\n"
        + "    </Input-Module>\n"
        + "    <Processing-Module name=\"sslstore\" class=\"com.lorsalix.mps.net.EmeraldOutputModule\">\n"
        + "      <Transports><file name=\"$Dir/ssl.em\"/></Transports>\n"
        + "    </Processing-Module>\n"
        + "    <Input-Module name=\"filtin\" class=\"com.lorsalix.mps.net.EmeraldInputModule\">\n"
        + "      <Transports><server port=\"$P4\" host=\"127.0.0.1\" quit_after=\"1\"/></Transports>\n"
        + "      <Input_Filter class=\"com.lorsalix.mps.net.EmeraldFilterModule\" Message_Service=\"ems\""
        + " Allowed_Message_Names=\"m2 m3 m4\"/>\n"
        + "    </Input-Module>\n"
        + "    <Processing-Module name=\"filt\" class=\"com.lorsalix.mps.net.EmeraldFilterModule\""
        + " Message_Service=\"ems\" Allowed_Message_Names=\"m2 m4\"/>\n"
        + "    <Processing-Module name=\"filtstore\" class=\"com.lorsalix.mps.net.EmeraldOutputModule\">\n"
        + "      <Transports><file name=\"$Dir/filtered.em\"/></Transports>\n"
        + "    </Processing-Module>\n"
        + "    <Input-Module name=\"filein\" class=\"com.lorsalix.mps.net.EmeraldInputModule\">\n"
        + "      <Transports><file_in name=\"$Dir/a.em\"/></Transports>\n"
        + "    </Input-Module>\n"
        + "    <Processing-Module name=\"send\" class=\"com.lorsalix.mps.net.EmeraldOutputModule\">\n"
        + "      <Transports>\n"
        + "        <socket host=\"127.0.0.1\" port=\"$P1\"/>\n"
        + "        <socket host=\"127.0.0.1\" port=\"$P2\""
        + " socket_wrapper=\"SSL(truststore=$Dir/trust.p12 truststore_pw=secret)\"/>\n"
        + "        <socket host=\"127.0.0.1\" port=\"$P3\"/>\n"
        + "        <socket host=\"127.0.0.1\" port=\"$P4\"/>\n"
        + "      </Transports>\n"
        + "    </Processing-Module>\n"
        + "  </Modules>\n"
        + "  <Flow>\n"
        + "    <store inputs=\"tcpin\"/>\n"
        + "    <sslstore inputs=\"sslin\"/>\n"
        + "    <filt inputs=\"filtin\"/>\n"
        + "    <filtstore inputs=\"filt\"/>\n"
        + "    <send inputs=\"filein\"/>\n"
        + "  </Flow>\n"
        + "</MPS-Job>\n";

    /**
     * Written to t.spec before the job starts, since ems reads it as Global_Specifications; each
     * message has the single string field text that message() builds, with ids 0x102..0x104
     * matching the Name_Map.
     */
    static final String SPEC =
        "message m2 0x102\n    field text string\nend\n"
        + "message m3 0x103\n    field text string\nend\n"
        + "message m4 0x104\n    field text string\nend\n";

    /** Runs keytool from the running JDK in dir. */
    static void keytool(String... args) throws Exception {
        // The path comes from java.home, so keytool is the one from the JDK that runs the tests.
        List<String> cmd = new ArrayList<>();
        cmd.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
        cmd.addAll(Arrays.asList(args));
        // Running in dir makes the relative store names land there; output is appended to
        // keytool.log rather than sent to a pipe nobody reads, which could otherwise fill and
        // stall the process.
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.appendTo(new File(dir, "keytool.log"))).start();
        // A nonzero exit fails setup, and the message shows the full command.
        assertEquals(0, p.waitFor(), "keytool " + cmd);
    }

    /** A server key store and a trust store holding its certificate. */
    static void makeKeys() throws Exception {
        // EC key pair for CN=localhost, valid two days, stored as PKCS12 in server.p12, the
        // keystore of both SSL servers.
        keytool("-genkeypair", "-alias", "server", "-keyalg", "EC", "-dname", "CN=localhost", "-validity", "2",
                "-keystore", "server.p12", "-storetype", "PKCS12", "-storepass", "secret", "-keypass", "secret");
        // The certificate is exported as PEM only so the next call can import it into trust.p12,
        // the truststore of send's SSL socket.
        keytool("-exportcert", "-alias", "server", "-keystore", "server.p12", "-storepass", "secret", "-rfc",
                "-file", "server.pem");
        keytool("-importcert", "-noprompt", "-alias", "server", "-file", "server.pem", "-keystore", "trust.p12",
                "-storetype", "PKCS12", "-storepass", "secret");
    }

    /**
     * Binding port 0 lets the system choose a free port; the socket is closed at once so the job
     * can bind the number later, and nothing stops another process from taking it in between.
     */
    static int freePort() throws Exception {
        ServerSocket ss = new ServerSocket(0);
        int port = ss.getLocalPort();
        ss.close();
        return port;
    }

    /**
     * sequenceNumber is the low byte of id, so 0x104 gives 4; the filter test builds its expected
     * messages the same way.
     */
    static EmeraldMessage message(long id, String text) throws Exception {
        EmeraldMessageField f = new EmeraldMessageField("text", EMFT_STRING);
        f.setValue(text);
        EmeraldMessage m = new EmeraldMessage(id, new EmeraldMessageField[] {f});
        m.sequenceNumber = (int) (id & 0xff);
        return m;
    }

    /** Reads the messages of an Emerald file. */
    static List<EmeraldMessage> read(String name) throws Exception {
        // A Vector, because the handler is called by the interface while the test thread waits to
        // return the list.
        final List<EmeraldMessage> got = new Vector<>();
        final EmeraldInterface in = new EmeraldInterface("read-" + name);
        in.addHandler(new EmeraldMessageDispatch() {
            public void dispatch_message(EmeraldMessage message, EmeraldMessageSource source) {
                got.add(message);
            }
        });
        in.addInputFile(new File(dir, name).getPath(), false);
        // Polls every 20 ms until the interface has no input transport left, or 5 seconds pass; on
        // timeout it returns whatever was dispatched so far.
        long end = System.currentTimeMillis() + 5000;
        while ((in.numInputTransports() > 0) && (System.currentTimeMillis() < end)) {
            Thread.sleep(20);
        }
        // Shuts the reader interface down so it does not outlive the call.
        in.shutdown();
        return got;
    }

    /**
     * Runs once before every test; after mps.run() returns, nothing else is started except in
     * plainClientRefusedBySslServer.
     */
    @BeforeAll
    static void runJob() throws Exception {
        makeKeys();
        Files.write(new File(dir, "t.spec").toPath(), SPEC.getBytes(StandardCharsets.US_ASCII));
        EmeraldInterface gen = new EmeraldInterface("gen");
        gen.addOutputFile(new File(dir, "a.em").getPath(), false);
        // Ids 0x101..0x105 with texts "msg 1".."msg 5"; a.em is the file the filein module reads.
        for (int i = 1; i <= 5; i++) {
            gen.sendMessage(message(0x100 + i, "msg " + i));
        }
        // The generator is shut down before the job is even written, so a.em is complete when
        // filein opens it.
        gen.shutdown(1000, false);

        File job = new File(dir, "job.xml");
        Files.write(job.toPath(), JOB.getBytes(StandardCharsets.US_ASCII));
        Properties cmd = new Properties();
        cmd.setProperty("xml", job.getPath());
        Properties syms = new Properties();
        syms.setProperty("Dir", dir.getPath());
        // For example, ports[0] becomes symbol P1 and ports[3] becomes P4.
        for (int i = 0; i < ports.length; i++) {
            ports[i] = freePort();
            syms.setProperty("P" + (i + 1), Integer.toString(ports[i]));
        }
        // CreateMPSRunable gives null if the job cannot be built, hence the assertNotNull; run()
        // then blocks this thread until the job ends.
        mps = MessageProcessingSystem.CreateMPSRunable(job.getPath(), cmd, syms, "terminal");
        assertNotNull(mps);
        mps.run();
    }

    @AfterAll
    static void stopServiceInterface() {
        // The svcnet interface of the service module is still found after the run, as
        // serviceInterfaceAndTransportStatus shows; it is shut down here, after all tests, to
        // release its server port.
        EmeraldInterface svc = EmeraldInterface.FindInterface("svcnet");
        if (svc != null) {
            svc.shutdown(0, false);
        }
    }

    @Test
    public void relayOverTcp() throws Exception {
        // Byte-for-byte equality shows that the TCP relay and the store module rewrote nothing.
        assertTrue(Arrays.equals(Files.readAllBytes(new File(dir, "a.em").toPath()),
                                 Files.readAllBytes(new File(dir, "plain.em").toPath())));
        // The copy also decodes to all five messages.
        assertEquals(5, read("plain.em").size());
    }

    @Test
    public void relayOverSsl() throws Exception {
        // The same holds when the data crossed the SSL wrapper.
        assertTrue(Arrays.equals(Files.readAllBytes(new File(dir, "a.em").toPath()),
                                 Files.readAllBytes(new File(dir, "ssl.em").toPath())));
    }

    @Test
    public void serviceInterfaceAndTransportStatus() throws Exception {
        // The service's interface was activated with its server, which got all five messages.
        EmeraldInterface svc = EmeraldInterface.FindInterface("svcnet");
        assertNotNull(svc);
        // svcnet configures exactly one transport, its server, at index 0.
        EmeraldTransport server = svc.getTransport(0);
        assertTrue(server instanceof EmeraldTransportServer);
        // received is a Long and accepted an Integer; assertEquals compares boxed types, so these
        // types must match.
        assertEquals(Long.valueOf(5), server.transport_status("received"));
        assertEquals(Integer.valueOf(1), server.transport_status("accepted"));

        EmeraldOutputModule send = (EmeraldOutputModule)
            mps.find_processing_module("send").get_module_instance();
        // A socket transport's name has the form EmeraldSocket(host,port), here for ports[0].
        assertEquals("EmeraldSocket(127.0.0.1," + ports[0] + ")", send.query_transport(0, "name"));
        for (int i = 0; i < ports.length; i++) {
            assertTrue(send.output.getTransport(i) instanceof EmeraldTransportSocket);
            // Both an Integer and an int index are passed to query_transport; every one of the
            // four sockets sent all five messages and left none queued.
            assertEquals(Long.valueOf(5), send.query_transport(Integer.valueOf(i), "sent"));
            assertEquals(Integer.valueOf(0), send.query_transport(i, "queued"));
        }
        // Shut down at the end of the run.
        assertEquals(Boolean.FALSE, send.query_transport(0, "active"));
        assertEquals(Boolean.FALSE, send.query_transport(0, "connected"));
        // An unknown item name and an index past the last transport both give null rather than an
        // exception.
        assertNull(send.query_transport(0, "no_such_item"));
        assertNull(send.query_transport(ports.length, "sent"));
    }

    @Test
    public void filterOnMessagesReceivedOverTcp() throws Exception {
        // Input_Filter drops 0x101 and 0x105; the filter module, which finds the interface
        // through the source attribute, drops 0x103.
        List<EmeraldMessage> got = read("filtered.em");
        // Only 0x102 and 0x104 survive the two filters, in the order they were sent.
        assertEquals(2, got.size());
        assertEquals(message(0x102, "msg 2"), got.get(0));
        assertEquals(message(0x104, "msg 4"), got.get(1));
    }

    @Test
    public void plainClientRefusedBySslServer() throws Exception {
        // A separate port, so this test does not depend on the job's servers.
        int port = freePort();
        final List<EmeraldMessage> got = new Vector<>();
        EmeraldInterface b = new EmeraldInterface("sslOnly");
        b.addHandler(new EmeraldMessageDispatch() {
            public void dispatch_message(EmeraldMessage message, EmeraldMessageSource source) {
                got.add(message);
            }
        });
        // The server gets the same server.p12 as the job's sslin, but its client below uses no
        // socket_wrapper.
        EmeraldTransportServer server = b.addListener(port, "127.0.0.1");
        server.set_socket_wrapper("SSL(keystore=" + new File(dir, "server.p12") + " keystore_pw=secret)");
        server.activate();
        EmeraldInterface a = new EmeraldInterface("plainClient");
        EmeraldTransportSocket client = a.addConnectionFactory("127.0.0.1", port, null);
        // A 60000 ms retry interval, long against the 5-second wait below, which expects exactly
        // one accepted connection.
        client.set_param("retry_interval", "60000");
        client.activate();
        // sendMessage reports 1 even though the server will not accept the plain data.
        assertEquals(1, a.sendMessage(message(0x101, "plain")));
        long end = System.currentTimeMillis() + 5000;
        // Waits, at most 5 seconds, until one connection was accepted and none remains open.
        while (!(Integer.valueOf(1).equals(server.transport_status("accepted"))
                 && Integer.valueOf(0).equals(server.transport_status("connections")))
               && (System.currentTimeMillis() < end)) {
            Thread.sleep(20);
        }
        // The handshake failed on the server's first read, which closed the connection.
        assertEquals(Integer.valueOf(1), server.transport_status("accepted"));
        assertEquals(Integer.valueOf(0), server.transport_status("connections"));
        // The handler never ran, so nothing from the plain client was dispatched.
        assertEquals(0, got.size());
        // Both interfaces are shut down explicitly, since they belong to this test and not to the
        // job.
        a.shutdown(0, false);
        b.shutdown(0, false);
    }
}
