/*
 * Runs messages through working transports. Messages written to an output file are read back by a
 * second interface. A TCP client keeps retrying until a listener appears. A TCP listener is
 * checked for quit_after and for its handling of undecodable input. Received messages reach a
 * Collector through dispatch_message, and the test thread polls it with waitFor before asserting.
 * Each received message carries a source attribute whose get_owner chain leads back to the
 * receiving interface.
 */
package com.lorsalix.emerald.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class EmeraldTransportTest implements EmeraldMessageFieldTypes {

    @TempDir
    File dir;

    /** Collects the received messages. */
    static class Collector implements EmeraldMessageDispatch {
        /**
         * Vector's methods are synchronized, so the test thread can poll size() while messages are
         * added elsewhere.
         */
        final List messages = new Vector();

        public void dispatch_message(EmeraldMessage message, EmeraldMessageSource source) {
            messages.add(message);
        }
    }

    static EmeraldMessage message(long id, int seq, String text) throws Exception {
        EmeraldMessageField f1 = new EmeraldMessageField("count", EMFT_INT);
        f1.setValue("42");
        EmeraldMessageField f2 = new EmeraldMessageField("text", EMFT_STRING);
        f2.setValue(text);
        EmeraldMessage m = new EmeraldMessage(id, new EmeraldMessageField[] {f1, f2});
        m.sequenceNumber = seq;
        return m;
    }

    /**
     * Polls every 50 ms until done holds or ms have passed. It never fails by itself, so each call
     * is followed by the assertion that matters.
     */
    static void waitFor(long ms, java.util.function.BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean() && (System.currentTimeMillis() < end)) {
            Thread.sleep(50);
        }
    }

    /**
     * Binding port 0 lets the system choose an unused port. The socket is closed again so a
     * transport can bind or dial the port afterwards.
     */
    static int freePort() throws Exception {
        ServerSocket ss = new ServerSocket(0);
        int port = ss.getLocalPort();
        ss.close();
        return port;
    }

    @Test
    public void fileRoundTrip() throws Exception {
        String file = new File(dir, "msgs.em").getPath();
        EmeraldInterface out = new EmeraldInterface("fileOut");
        out.addOutputFile(file, false);
        for (int i = 1; i <= 3; i++) {
            assertEquals(1, out.sendMessage(message(0x100 + i, i, "m" + i)));
        }
        // The writer is shut down before the file is opened for reading.
        out.shutdown(1000, false);

        final EmeraldInterface in = new EmeraldNetEvent("fileIn");
        Collector c = new Collector();
        in.addHandler(c);
        in.addInputFile(file, false);
        // A file input transport goes away once its file has been read to the end, so the count
        // reaching 0 marks the end of input.
        waitFor(5000, () -> in.numInputTransports() == 0);
        assertEquals(0, in.numInputTransports());
        assertEquals(3, c.messages.size());
        for (int i = 1; i <= 3; i++) {
            EmeraldMessage m = (EmeraldMessage) c.messages.get(i - 1);
            assertEquals(message(0x100 + i, i, "m" + i), m);
            EmeraldMessageSource src = (EmeraldMessageSource) m.getAttribute("source");
            // The message's source is owned directly by the interface that read the file.
            assertSame(in, src.get_owner());
        }
        in.shutdown();
    }

    @Test
    public void tcpRelayReconnectsToLaterServer() throws Exception {
        int port = freePort();
        EmeraldInterface a = new EmeraldInterface("relayA");
        EmeraldTransportSocket client = a.addConnectionFactory("127.0.0.1", port, null);
        // With a 200 ms retry interval, several attempts fail during the 500 ms before B listens.
        // "early" is accepted while no connection exists and is still delivered once the client
        // connects.
        client.set_param("retry_interval", "200");
        client.activate();
        assertEquals(1, a.sendMessage(message(7, 1, "early")));
        Thread.sleep(500);

        final EmeraldInterface b = new EmeraldInterface("relayB");
        Collector c = new Collector();
        b.addHandler(c);
        EmeraldTransportServer server = b.addListener(port, "127.0.0.1");
        // With quit_after 1, B's input ends once its single connection closes.
        server.set_quit_after(1);
        server.activate();
        waitFor(5000, () -> c.messages.size() == 1);
        assertEquals(message(7, 1, "early"), c.messages.get(0));
        assertEquals(1, a.sendMessage(message(8, 2, "late")));
        waitFor(5000, () -> c.messages.size() == 2);
        assertEquals(message(8, 2, "late"), c.messages.get(1));
        // The source chains: connection -> server -> interface.
        EmeraldMessageSource src = (EmeraldMessageSource) ((EmeraldMessage) c.messages.get(1)).getAttribute("source");
        assertSame(server, src.get_owner());
        assertSame(b, src.get_owner().get_owner());

        // quit_after 1: once the only connection closes, B's input has ended.
        assertEquals(1, b.numInputTransports());
        // Shutting A down closes that single connection.
        a.shutdown(2000, false);
        waitFor(5000, () -> b.numInputTransports() == 0);
        assertEquals(0, b.numInputTransports());
        b.shutdown();
    }

    @Test
    public void quitAfterStopsListening() throws Exception {
        int port = freePort();
        final EmeraldInterface b = new EmeraldInterface("quitB");
        EmeraldTransportServer server = b.addListener(port, "127.0.0.1");
        server.set_quit_after(1);
        server.activate();
        Socket first = new Socket("127.0.0.1", port);
        // Waits until the first socket is counted as accepted before trying a second one. The
        // second must be refused, because the server has stopped listening.
        waitFor(5000, () -> Integer.valueOf(1).equals(server.transport_status("accepted")));
        boolean refused = false;
        try {
            new Socket("127.0.0.1", port).close();
        } catch (java.io.IOException e) {
            refused = true;
        }
        assertTrue(refused);
        assertEquals(1, b.numInputTransports());
        first.close();
        waitFor(5000, () -> b.numInputTransports() == 0);
        assertEquals(0, b.numInputTransports());
        b.shutdown();
    }

    @Test
    public void brokenStreamClosesConnection() throws Exception {
        int port = freePort();
        final EmeraldInterface b = new EmeraldInterface("brokenB");
        Collector c = new Collector();
        b.addHandler(c);
        EmeraldTransportServer server = b.addListener(port, "127.0.0.1");
        server.activate();
        Socket s = new Socket("127.0.0.1", port);
        // The timeout keeps the read below from blocking forever if the server never closes.
        s.setSoTimeout(5000);
        OutputStream out = s.getOutputStream();
        out.write(EmeraldCodecs.GetEncoder(null).encodeMessage(message(9, 1, "good")));
        // The good message is decoded and dispatched. The text after it fails to decode, and the
        // connection is closed.
        out.write("not a message at all".getBytes("US-ASCII"));
        out.flush();
        // The decode error closes the connection: the peer sees the end of the stream.
        InputStream in = s.getInputStream();
        assertEquals(-1, in.read());
        s.close();
        assertEquals(1, c.messages.size());
        // The connection count drops to 0 while the listener stays up.
        waitFor(5000, () -> Integer.valueOf(0).equals(server.transport_status("connections")));
        assertEquals(Integer.valueOf(0), server.transport_status("connections"));
        // The server still listens.
        assertEquals(1, b.numInputTransports());
        b.shutdown();
    }
}
