/*
 * Tests Signaler, which reads text lines from sources (a file being appended to, a TCP listen
 * port) and passes trimmed lines to handlers chosen by exact text or by regular expression.
 * Recorder queues each call so the test thread can wait up to five seconds for it. cleanUp kills
 * all sources after each test so source threads from one test cannot feed the next. The static
 * AddRegexHandler, DispatchSignal and DeleteRegexHandler calls are checked without any source.
 */
package com.lorsalix.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class SignalerTest {

    /** Records each call as "signal|pattern" and keeps the last source. */
    static class Recorder implements SignalHandler {
        /**
         * Filled by source threads and drained by the test thread; the blocking queue does the
         * handoff between them.
         */
        final LinkedBlockingQueue calls = new LinkedBlockingQueue();
        /**
         * Volatile because a source thread writes it and the test thread reads it.
         */
        volatile Object source;

        public void handleSignal(Object signal, Object source, String pattern, Signaler signaler) {
            this.source = source;
            calls.add(signal + "|" + pattern);
        }

        Object next() throws InterruptedException {
            // Gives null after five seconds with no call, which then fails the comparison.
            return calls.poll(5, TimeUnit.SECONDS);
        }
    }

    @AfterEach
    public void cleanUp() {
        Signaler.KillAllSources();
    }

    @Test
    public void fileSourceDeliversAppendedLinesToRegexHandler() throws Exception {
        File f = File.createTempFile("sig", ".txt");
        f.deleteOnExit();
        Signaler s = new Signaler();
        Recorder r = new Recorder();
        s.addRegexHandler(r, "^status.*");
        s.addFileSource(f.getPath());
        FileWriter w = new FileWriter(f, true);
        // "shutdown" does not match ^status.*; the second line is expected trimmed to "status
        // input" before matching.
        w.write("shutdown\n  status input  \n");
        w.close();
        assertEquals("status input|^status.*", r.next());
        // Waits half a second to show that no second line was delivered.
        assertEquals(null, r.calls.poll(500, TimeUnit.MILLISECONDS));
        // The source passed to the handler is an instance of a direct subclass of SignalerSource.
        assertSame(SignalerSource.class, r.source.getClass().getSuperclass());
    }

    @Test
    public void listenSourceDeliversClientLinesAndKillStopsIt() throws Exception {
        int port;
        // Binding port 0 gets a free port from the system; closing it lets the listen source bind
        // that port.
        ServerSocket probe = new ServerSocket(0);
        port = probe.getLocalPort();
        probe.close();
        Signaler s = new Signaler();
        Recorder r = new Recorder();
        s.addHandler(r, "shutdown");
        s.addListenSource(port, "127.0.0.1");
        Socket c = new Socket("127.0.0.1", port);
        OutputStream out = c.getOutputStream();
        // "other" has no handler; "shutdown" reaches the exact-text handler, reported with that
        // text as its pattern.
        out.write("other\nshutdown\n".getBytes(StandardCharsets.UTF_8));
        out.flush();
        assertEquals("shutdown|shutdown", r.next());

        Signaler.KillAllSources();
        // the client connection is closed by the kill
        c.setSoTimeout(5000);
        // read returns -1 at end of stream, showing the kill closed the server side; the timeout
        // turns a hang into a failure.
        assertEquals(-1, c.getInputStream().read());
        c.close();
        // Every SignalerSource thread still present must end within five seconds.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof SignalerSource) {
                t.join(5000);
                assertFalse(t.isAlive(), t.getName());
            }
        }
    }

    @Test
    public void dispatchSignalReachesNullRegexHandlerUntilDeleted() throws Exception {
        Recorder r = new Recorder();
        // With a null pattern the handler gets every signal and sees "null" as its pattern.
        Signaler.AddRegexHandler(r, null);
        // The spaces around the text are expected trimmed, and "me" arrives as the source.
        Signaler.DispatchSignal(" info x ", "me");
        assertEquals("info x|null", r.next());
        assertEquals("me", r.source);
        Signaler.DeleteRegexHandler(r, null);
        Signaler.DispatchSignal("info y", "me");
        // A poll with no wait: nothing is expected once the handler is deleted.
        assertNull(r.calls.poll());
    }
}
