/*
 * Tests the input module that connects out to a server. At first nothing listens on the server
 * port, so the module logs a refused connection and keeps retrying. The test then opens a server,
 * accepts the module's connection, sends two lines and closes. It checks the lines, the local port
 * the module bound, and the log.
 */
package com.lorsalix.mps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * MPSInputModuleSocket: connects from Bind_Host:Bind_Port to Server_Host:Server_Port, retries
 * every Wait_Interval while refused, and reads lines until the server closes.
 */
public class InputModuleSocketTest {

    @TempDir
    File dir;

    /**
     * Lets the system pick a free loopback port and closes the socket at once, returning only the
     * number; the port is free when checked but not reserved.
     */
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    @Test
    public void connectsAfterRefusalAndReadsLines() throws Exception {
        int port = freePort();
        // A second port for the module's own end, later compared with the peer port the server
        // sees.
        int bindPort = freePort();
        String xml = "<MPS-Job><Modules>\n"
                + "<Input-Module name=\"sock\" class=\"com.lorsalix.mps.MPSInputModuleSocket\" Server_Host=\"127.0.0.1\""
                + " Server_Port=\"" + port + "\" Wait_Interval=\"100\">"
                + "<Bind_Host>127.0.0.1</Bind_Host><Bind_Port>" + bindPort + "</Bind_Port></Input-Module>\n"
                + "<Processing-Module name=\"c_sock\" class=\"com.lorsalix.mps.CollectModule\"/>\n"
                + "</Modules><Flow><c_sock inputs=\"sock\"/></Flow></MPS-Job>";
        MPSJobs.LogCapture log = new MPSJobs.LogCapture();
        String text;
        int peerPort;
        try {
            MessageProcessingSystem mps = MPSJobs.build(dir, "terminal", xml);
            mps.changeInputState("begin");
            // Opens the server only after a refusal is logged, so the retry path is exercised.
            assertTrue(MPSJobs.await(() -> log.text().contains("Connection refused"), 5000));
            try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
                try (Socket s = server.accept()) {
                    // The remote port of the accepted socket is the module's local port.
                    peerPort = s.getPort();
                    OutputStream out = s.getOutputStream();
                    out.write("s1\ns2\n".getBytes(StandardCharsets.UTF_8));
                    // Closing the socket at the end of the try ends the stream the module reads.
                    out.flush();
                }
            }
            MPSJobs.run(mps, 5000, "sock");
        }
        finally {
            text = log.stop();
        }
        assertEquals(bindPort, peerPort);
        assertEquals(Arrays.asList("s1", "s2"), MPSJobs.lines("c_sock"));
        assertEquals(1, MPSJobs.finished("c_sock"));
        assertTrue(text.contains("from Remote 127.0.0.1:" + port), text);
    }
}
