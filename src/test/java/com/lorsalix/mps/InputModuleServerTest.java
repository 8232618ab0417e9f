/*
 * Tests the listening input module. One job listens on a free loopback port with Active_Limit 1
 * and Total_Limit 2. The test connects three times and expects the second connection, made while
 * the first is open, to be closed unread. After the third connection it expects the module to stop
 * and free the port. A second test tries twenty times to bind a port already taken and compares
 * open file descriptors before and after.
 */
package com.lorsalix.mps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * MPSInputModuleServer: listens on Listen_Host:Listen_Port, closes connections beyond
 * Active_Limit, stops listening once Total_Limit connections were handled, and ends when the
 * last one closes; a failed bind leaves no socket open.
 */
public class InputModuleServerTest {

    @TempDir
    File dir;

    /**
     * Opens a connection and sends text; the caller owns the returned socket and must close it.
     */
    private static Socket send(int port, String text) throws Exception {
        Socket s = new Socket("127.0.0.1", port);
        s.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
        s.getOutputStream().flush();
        return s;
    }

    @Test
    public void limitsConnectionsAndEnds() throws Exception {
        int port = InputModuleSocketTest.freePort();
        String xml = "<MPS-Job><Modules>\n"
                + "<Input-Module name=\"srv\" class=\"com.lorsalix.mps.MPSInputModuleServer\" Listen_Host=\"127.0.0.1\""
                + " Listen_Port=\"" + port + "\" Active_Limit=\"1\" Total_Limit=\"2\" Wait_Interval=\"100\"/>\n"
                + "<Processing-Module name=\"c_srv\" class=\"com.lorsalix.mps.CollectModule\"/>\n"
                + "</Modules><Flow><c_srv inputs=\"srv\"/></Flow></MPS-Job>";
        MPSJobs.LogCapture log = new MPSJobs.LogCapture();
        String text;
        MPSInputModule srv;
        try {
            MessageProcessingSystem mps = MPSJobs.build(dir, "terminal", xml);
            srv = mps.find_input_module("srv");
            mps.changeInputState("begin");
            Socket c1 = null;
            // Tries up to 50 times, 50 ms apart, since the listener may not be bound yet right
            // after begin.
            for (int i = 0; (c1 == null) && (i < 50); ++i) {
                try {
                    c1 = send(port, "a1\n");
                }
                catch (IOException e) {
                    Thread.sleep(50);
                }
            }
            assertTrue(MPSJobs.await(() -> MPSJobs.lines("c_srv").contains("a1"), 5000));
            // a second connection while one is active is closed at once
            try (Socket c2 = send(port, "a2\n")) {
                int r;
                try {
                    r = c2.getInputStream().read();
                }
                catch (IOException e) {
                    r = -1; // reset: closed with unread data
                }
                // A read of -1 and a reset both mean the server closed c2 without passing a2 to
                // the collector.
                assertEquals(-1, r);
            }
            c1.getOutputStream().write("a1b\n".getBytes(StandardCharsets.UTF_8));
            // Closing c1 ends the first handled connection and frees the single active slot.
            c1.close();
            assertTrue(MPSJobs.await(() -> MPSJobs.lines("c_srv").contains("a1b"), 5000));
            // Total_Limit 2: the listener closes after the second handled connection
            send(port, "a3\n").close();
            assertTrue(MPSJobs.await(() -> srv.getState() == MPSInputModule.IMS_Stopped, 5000));
        }
        finally {
            text = log.stop();
        }
        assertEquals(Arrays.asList("a1", "a1b", "a3"), MPSJobs.lines("c_srv"));
        assertEquals(1, MPSJobs.finished("c_srv"));
        assertTrue(text.contains("Active limit reached: 1"), text);
        assertSame(MPSInputModule.IMS_Stopped, srv.getState());
        // The listening socket is closed, so a new connection to the port is refused.
        assertThrows(IOException.class, () -> new Socket("127.0.0.1", port).close());
    }

    @Test
    public void closesTheSocketOfAFailedBind() throws Exception {
        // Holds the port, so every bind attempt by srv fails.
        try (ServerSocket taken = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            MPSInputModuleServer srv = new MPSInputModuleServer();
            srv.host = taken.getInetAddress();
            srv.port = taken.getLocalPort();
            // Counts the process's open descriptors through /proc/self/fd, so this check needs
            // Linux.
            int open = new File("/proc/self/fd").list().length;
            for (int i = 0; i < 20; ++i) {
                assertNull(srv.getServerSocket());
            }
            // Twenty failed binds must add fewer than five descriptors, which shows each failed
            // attempt closes its socket.
            assertTrue(new File("/proc/self/fd").list().length < open + 5);
        }
    }
}
