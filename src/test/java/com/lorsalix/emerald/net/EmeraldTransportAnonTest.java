/*
 * Drives EmeraldTransportAnon end to end on loopback. An output interface gets an Anon spec
 * through an EmeraldTransportDescriptor and sends messages, which a local EmeraldTransportServer
 * hands to a Collector. setUp uses the JDK keytool to make PKCS12 stores and PEM certificates in a
 * temporary folder, and points the shared Logger at a file there. Many assertions search that one
 * log file, which all tests write to. tearDown sends logging back to "-" and restores the earlier
 * level. Other tests cover the reference-counted GlobalTorObject, refused spec parameters, and the
 * LogBridge that forwards LogHolder output into the Logger.
 */
package com.lorsalix.emerald.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorsalix.emerald.message.EmeraldException;
import com.lorsalix.emerald.message.EmeraldInterface;
import com.lorsalix.emerald.message.EmeraldMessage;
import com.lorsalix.emerald.message.EmeraldMessageDispatch;
import com.lorsalix.emerald.message.EmeraldMessageField;
import com.lorsalix.emerald.message.EmeraldMessageFieldTypes;
import com.lorsalix.emerald.message.EmeraldMessageSource;
import com.lorsalix.emerald.message.EmeraldParsing;
import com.lorsalix.emerald.message.EmeraldTransportServer;
import com.lorsalix.mps.net.EmeraldTransportDescriptor;
import com.lorsalix.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.xml.parsers.DocumentBuilderFactory;

import logging.LogHolder;
import logging.LogLevel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Anon transport over the stand-in Tor (straight TCP), plain and with its AnonTLS and AnonSSL
 * channel wrappers against Emerald servers on 127.0.0.1, added as a Transports entry adds it.
 */
public class EmeraldTransportAnonTest implements EmeraldMessageFieldTypes {

    @TempDir
    static File dir;

    static File log;
    /**
     * The level in force before setUp changed it, restored by tearDown.
     */
    static int old_level;

    /** Collects the received messages. */
    static class Collector implements EmeraldMessageDispatch {
        /**
         * Vector's synchronized methods let waitFor poll size() while messages are added
         * elsewhere.
         */
        final List<EmeraldMessage> messages = new Vector<>();

        public void dispatch_message(EmeraldMessage message, EmeraldMessageSource source) {
            messages.add(message);
        }
    }

    /**
     * Runs the JDK's own keytool with dir as its working folder, so relative store names land
     * there. Output is appended to keytool.log, and a nonzero exit fails setUp.
     */
    static void keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.appendTo(new File(dir, "keytool.log"))).start();
        assertEquals(0, p.waitFor(), "keytool " + cmd);
    }

    /** A key pair with a self-signed certificate in name.p12, the certificate in name.pem. */
    static void keyPair(String name, String cn) throws Exception {
        // Makes an EC key with a self-signed certificate, valid for two days, stored as PKCS12
        // under the name. The PEM export serves as a root certificate for the client side.
        keytool("-genkeypair", "-alias", name, "-keyalg", "EC", "-dname", "CN=" + cn, "-validity", "2",
                "-keystore", name + ".p12", "-storetype", "PKCS12", "-storepass", "secret", "-keypass", "secret");
        keytool("-exportcert", "-alias", name, "-keystore", name + ".p12", "-storepass", "secret", "-rfc",
                "-file", name + ".pem");
    }

    @BeforeAll
    static void setUp() throws Exception {
        // server and other both name localhost but are separate key pairs, so other.pem cannot
        // verify the server's certificate. trust.p12 holds only the server certificate, for the
        // AnonSSL truststore.
        keyPair("server", "localhost");
        keyPair("other", "localhost");
        keyPair("client", "client");
        keytool("-importcert", "-noprompt", "-alias", "server", "-file", "server.pem", "-keystore", "trust.p12",
                "-storetype", "PKCS12", "-storepass", "secret");
        log = new File(dir, "test.log");
        old_level = Logger.LogGetLevel();
        // From here on, transport log lines go to test.log, which logText reads back whole.
        Logger.LogSetFile(log.getPath());
        Logger.LogSetLevel("informative");
    }

    @AfterAll
    static void tearDown() {
        Logger.LogSetFile("-");
        Logger.LogSetLevel(old_level);
    }

    static String logText() throws Exception {
        return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Polls every 20 ms until done holds or ms have passed. It never fails by itself; the
     * assertion after each call does.
     */
    static void waitFor(long ms, BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean() && (System.currentTimeMillis() < end)) {
            Thread.sleep(20);
        }
    }

    static int freePort() throws Exception {
        ServerSocket ss = new ServerSocket(0);
        int port = ss.getLocalPort();
        ss.close();
        return port;
    }

    static EmeraldMessage message(long id, String text) throws Exception {
        EmeraldMessageField f = new EmeraldMessageField("text", EMFT_STRING);
        f.setValue(text);
        return new EmeraldMessage(id, new EmeraldMessageField[] {f});
    }

    static String path(String name) {
        return new File(dir, name).getPath();
    }

    /** An Emerald server on 127.0.0.1:port, with an SSL socket wrapper spec or none. */
    static EmeraldTransportServer server(EmeraldInterface b, int port, String wrapper) throws Exception {
        // The socket wrapper is set before activate. A null spec leaves the server's sockets
        // unwrapped.
        EmeraldTransportServer server = b.addListener(port, "127.0.0.1");
        server.set_socket_wrapper(wrapper);
        server.activate();
        return server;
    }

    /** Adds a transport to an output interface as a Transports entry does. */
    static void addTransport(EmeraldInterface ei, String spec) throws Exception {
        // The spec becomes the spec attribute of a transport element, which the platform XML
        // parser reads. A refused spec leaves ei without a transport and does not throw out of
        // here, as refusedSpecParameters shows.
        String xml = "<transport spec=\"" + spec + "\"/>";
        EmeraldTransportDescriptor td = new EmeraldTransportDescriptor(
            DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement());
        td.add(ei, false);
    }

    /** Sends n messages through a new interface with the Anon spec and waits until c has total. */
    static EmeraldInterface send(String name, String spec, int n, Collector c, int total) throws Exception {
        EmeraldInterface a = new EmeraldInterface(name);
        addTransport(a, spec);
        // Exactly one transport must exist, which catches a spec that was refused. total counts
        // over the whole collector, so a second send into the same c waits for the running sum;
        // relA2 waits for 2.
        assertEquals(1, a.numTransports());
        for (int i = 1; i <= n; i++) {
            assertEquals(1, a.sendMessage(message(0x200 + i, name + " " + i)));
        }
        waitFor(10000, () -> c.messages.size() >= total);
        return a;
    }

    @Test
    public void plainAnonDelivers() throws Exception {
        int port = freePort();
        EmeraldInterface b = new EmeraldInterface("anonB");
        Collector c = new Collector();
        b.addHandler(c);
        server(b, port, null);
        EmeraldInterface a = send("anonA", "Anon(host=127.0.0.1 port=" + port + ")", 3, c, 3);
        assertEquals(3, c.messages.size());
        assertEquals(message(0x203, "anonA 3"), c.messages.get(2));
        // Without a channel wrapper, the connect still logs a Connected line with host and port.
        assertTrue(logText().contains("Connected EmeraldAnon(127.0.0.1," + port + ")"));
        a.shutdown(2000, false);
        b.shutdown(0, false);
    }

    @Test
    public void anonTlsHandshakeAndWrongRoot() throws Exception {
        int port = freePort();
        EmeraldInterface b = new EmeraldInterface("tlsB");
        Collector c = new Collector();
        b.addHandler(c);
        // The server wraps each accepted socket in SSL using the key in server.p12.
        server(b, port, "SSL(keystore=" + path("server.p12") + " keystore_pw=secret)");
        // tls is left open: each use appends a root PEM path and "))" to close both AnonTLS and
        // Anon. The client presents client.p12. server.pem can act as the root because the server
        // certificate signs itself.
        String tls = "AnonTLS(client_fn=" + path("client.p12") + " client_pw=secret root_fn=";
        EmeraldInterface a = send("tlsA", "Anon(host=127.0.0.1 port=" + port + " channel_wrapper="
                                  + tls + path("server.pem") + "))", 2, c, 2);
        assertEquals(2, c.messages.size());
        String text = logText();
        assertTrue(text.contains("Initiating TLS handshake for AnonChannel(127.0.0.1:" + port + ")"));
        assertTrue(text.contains("TLS handshake done"));
        assertTrue(text.contains("SSL handshake completed"));
        a.shutdown(2000, false);

        // A root that did not sign the server's certificate: the handshake is refused.
        final String refused = "Connection failed for EmeraldAnon(127.0.0.1," + port
            + "): javax.net.ssl.SSLHandshakeException";
        EmeraldInterface w = new EmeraldInterface("tlsWrong");
        // A 60 s retry interval keeps the transport from trying again during the wait. sendMessage
        // still reports 1, yet "never" does not arrive, and c keeps its two messages.
        addTransport(w, "Anon(host=127.0.0.1 port=" + port + " retry_interval=60000 channel_wrapper="
                     + tls + path("other.pem") + "))");
        assertEquals(1, w.sendMessage(message(0x209, "never")));
        waitFor(10000, () -> {
            try {
                return logText().contains(refused);
            } catch (Exception e) {
                return false;
            }
        });
        assertTrue(logText().contains(refused));
        assertEquals(2, c.messages.size());
        w.shutdown(0, false);
        b.shutdown(0, false);
    }

    @Test
    public void anonSslThroughLoopbackProxy() throws Exception {
        int port = freePort();
        EmeraldInterface b = new EmeraldInterface("sslB");
        Collector c = new Collector();
        b.addHandler(c);
        server(b, port, "SSL(keystore=" + path("server.p12") + " keystore_pw=secret)");
        // AnonSSL checks the server against trust.p12 instead of a PEM root.
        EmeraldInterface a = send("sslA", "Anon(host=127.0.0.1 port=" + port + " channel_wrapper=AnonSSL(truststore="
                                  + path("trust.p12") + " truststore_pw=secret))", 3, c, 3);
        assertEquals(3, c.messages.size());
        assertEquals(message(0x201, "sslA 1"), c.messages.get(0));
        String text = logText();
        assertTrue(text.contains("Listen port acquired: "));
        assertTrue(text.contains("SSL handshake completed"));
        a.shutdown(2000, false);
        b.shutdown(0, false);
    }

    @Test
    public void releaseAndReconnectAndConnectTimeout() throws Exception {
        int port = freePort();
        EmeraldInterface b = new EmeraldInterface("relB");
        Collector c = new Collector();
        b.addHandler(c);
        server(b, port, null);
        String spec = "Anon(host=127.0.0.1 port=" + port + ")";
        EmeraldInterface a1 = send("relA1", spec, 1, c, 1);
        assertEquals(1, c.messages.size());
        // Anon transports share one GlobalTorObject, counted in num_tor_refs. One open interface
        // holds one reference.
        Object tor1 = EmeraldTransportAnon.GlobalTorObject;
        assertNotNull(tor1);
        assertEquals(1, EmeraldTransportAnon.num_tor_refs);
        a1.shutdown(2000, false);
        // The last release shuts the shared Tor down and forgets it.
        assertNull(EmeraldTransportAnon.GlobalTorObject);
        assertEquals(0, EmeraldTransportAnon.num_tor_refs);
        // The next send builds a fresh shared object, not the released one.
        EmeraldInterface a2 = send("relA2", spec, 1, c, 2);
        assertEquals(2, c.messages.size());
        assertNotNull(EmeraldTransportAnon.GlobalTorObject);
        assertNotSame(tor1, EmeraldTransportAnon.GlobalTorObject);
        a2.shutdown(2000, false);
        b.shutdown(0, false);

        // Nothing listens: the failed channel is reported.
        final int closed = freePort();
        EmeraldInterface n = new EmeraldInterface("relNone");
        addTransport(n, "Anon(host=127.0.0.1 port=" + closed + " connect_timeout=1000 retry_interval=60000)");
        final String failed = "Connection failed for EmeraldAnon(127.0.0.1," + closed + "): java.net.ConnectException";
        waitFor(5000, () -> {
            try {
                return logText().contains(failed);
            } catch (Exception e) {
                return false;
            }
        });
        assertTrue(logText().contains(failed));
        n.shutdown(0, false);

        // A peer that accepts but never answers the TLS handshake: connect gives up after
        // connect_timeout and leaves the transport unconnected.
        ServerSocket silent = new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"));
        try {
            EmeraldTransportAnon t = new EmeraldTransportAnon(EmeraldParsing.parse(
                "Anon(host=127.0.0.1 port=" + silent.getLocalPort() + " connect_timeout=500 channel_wrapper=AnonTLS(root_fn="
                + path("server.pem") + "))"));
            long start = System.currentTimeMillis();
            t.connect(Thread.NORM_PRIORITY);
            long took = System.currentTimeMillis() - start;
            // The window of 400 to 5000 ms around the 500 ms timeout shows that the wait really
            // happened and then ended.
            assertTrue((took >= 400) && (took < 5000), "connect took " + took);
            assertFalse(t.sourceIsOpen());
            assertTrue(t.connect_thread.thread_status().startsWith(",invalid,"), t.connect_thread.thread_status());
            t.shutdown();
        } finally {
            silent.close();
        }
    }

    @Test
    public void refusedSpecParameters() throws Exception {
        // socket_wrapper does not apply to Anon: warned about and ignored.
        EmeraldTransportAnon t = new EmeraldTransportAnon(EmeraldParsing.parse(
            "Anon(host=127.0.0.1 port=1 socket_wrapper=SSL())"));
        assertNull(t.get_channel_wrapper());
        assertTrue(logText().contains("set_param(socket_wrapper,SSL()) not supported."));
        // An unknown key, or a channel wrapper without wrapChannel, refuses the transport.
        assertThrows(EmeraldException.class, () -> new EmeraldTransportAnon(EmeraldParsing.parse(
            "Anon(host=127.0.0.1 port=1 bogus=1)")));
        // SSL() serves as a server socket wrapper, but it has no wrapChannel, so used as
        // channel_wrapper it makes the constructor throw.
        EmeraldException e = assertThrows(EmeraldException.class, () -> new EmeraldTransportAnon(
            EmeraldParsing.parse("Anon(host=127.0.0.1 port=1 channel_wrapper=SSL())")));
        assertTrue(e.getMessage().contains("has no method wrapChannel"), e.getMessage());
        // Added from a Transports entry, a refused spec adds nothing.
        EmeraldInterface ei = new EmeraldInterface("refused");
        addTransport(ei, "Anon(host=127.0.0.1 port=1 bogus=1)");
        // The refused spec adds no transport, and addTransport still returns normally.
        assertEquals(0, ei.numTransports());
        ei.shutdown(0, false);
    }

    @Test
    public void logBridgeLevelMapping() throws Exception {
        // A trimmed level name maps to its number (debug gives 7), and a plain number is taken as
        // it is. Anything else returns the given default.
        assertEquals(7, EmeraldTransportAnon.levelFromString(" debug ", -1));
        assertEquals(12, EmeraldTransportAnon.levelFromString("12", -1));
        assertEquals(5, EmeraldTransportAnon.levelFromString("bogus", 5));
        // A known level gets its capitalised name, and an unknown one gets its number as text.
        assertEquals("Info", EmeraldTransportAnon.levelToString(LogLevel.INFO));
        assertEquals("9", EmeraldTransportAnon.levelToString(9));
        // Each known type bit is named, and leftover bits are printed in hex. 0x4A holds 8 (MISC),
        // 2 (NET) and 0x40, shown as 40. 63 is named ALL.
        assertEquals("MISC;NET;40", EmeraldTransportAnon.typeToString(0x4A));
        assertEquals("ALL", EmeraldTransportAnon.typeToString(63));

        // The bridge keeps a level and type for each registering object. The level in force is the
        // highest registered, and the type mask is the OR of all types, so 8 and 2 give 10.
        EmeraldTransportAnon.LogBridge bridge = new EmeraldTransportAnon.LogBridge();
        Object low = new Object();
        Object high = new Object();
        bridge.addLogLevel(low, LogLevel.ERR, 8);
        // Only ERR is registered, so bridge-one is forwarded and the DEBUG line bridge-two is
        // dropped.
        LogHolder.log(LogLevel.ERR, 8, "bridge-one");
        LogHolder.log(LogLevel.DEBUG, 8, "bridge-two");
        // The highest level registered applies, and the types are joined.
        bridge.addLogLevel(high, LogLevel.DEBUG, 2);
        assertEquals(LogLevel.DEBUG, bridge.getLogLevel());
        assertEquals(10, bridge.getLogType());
        // Type 2 is inside the mask 10 and type 32 is not, so only bridge-three is forwarded.
        LogHolder.log(LogLevel.DEBUG, 2, "bridge-three");
        LogHolder.log(LogLevel.DEBUG, 32, "bridge-four");
        // Removing the higher one drops back; a removal without a match changes nothing.
        bridge.delLogLevel(high, LogLevel.DEBUG, 2);
        // The repeated removal matches nothing. It logs "Missing reference: " and leaves the level
        // and type unchanged.
        bridge.delLogLevel(high, LogLevel.DEBUG, 2);
        assertEquals(LogLevel.ERR, bridge.getLogLevel());
        assertEquals(8, bridge.getLogType());
        LogHolder.log(LogLevel.DEBUG, 8, "bridge-five");
        // The last removal uninstalls the bridge.
        bridge.delLogLevel(low, LogLevel.ERR, 8);
        assertEquals(-1, bridge.getLogLevel());
        LogHolder.log(LogLevel.ERR, 8, "bridge-six");

        String text = logText();
        // Each forwarded line carries the level name and the type names before the original text.
        assertTrue(text.contains("Tor log level=Error type=MISC: bridge-one"));
        assertFalse(text.contains("bridge-two"));
        assertTrue(text.contains("Tor log level=Debug type=NET: bridge-three"));
        assertFalse(text.contains("bridge-four"));
        assertTrue(text.contains("Missing reference: "));
        assertFalse(text.contains("bridge-five"));
        assertFalse(text.contains("bridge-six"));
    }
}
