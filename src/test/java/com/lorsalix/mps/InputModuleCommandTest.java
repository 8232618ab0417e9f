/*
 * Tests an input module that runs a shell command and dispatches each stdout line as a message.
 * Scripts are written to the temporary folder. One prints two lines to stdout and one to stderr
 * and runs twice under Retry_Count 1; another prints nothing and is retried with a capped backoff.
 * The log, the retries status and the elapsed time are then checked, and a second test floods
 * stderr with error logging turned off.
 */
package com.lorsalix.mps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * MPSInputModuleCommand: stdout lines become messages, stderr is logged, and Retry_Count reruns
 * the command, backing off by Retry_Max_Backoff when it gave nothing.
 */
public class InputModuleCommandTest {

    @TempDir
    File dir;

    /**
     * Writes a /bin/sh script and marks it executable, so these tests need a POSIX shell.
     */
    private String script(String name, String body) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), ("#!/bin/sh\n" + body).getBytes(StandardCharsets.UTF_8));
        assertTrue(f.setExecutable(true));
        return f.getPath();
    }

    @Test
    public void runsAndRetriesCommands() throws Exception {
        // Retry_Count 1 runs this script twice, so c_cmd should get out1 and out2 twice over.
        String out = script("out.sh", "echo out1\necho err1 >&2\necho out2\n");
        String none = script("none.sh", "exit 0\n");
        String xml = "<MPS-Job><Modules>\n"
                + "<Input-Module name=\"cmd\" class=\"com.lorsalix.mps.MPSInputModuleCommand\" Retry_Count=\"1\">"
                + "<Command>" + out + "</Command></Input-Module>\n"
                + "<Input-Module name=\"none\" class=\"com.lorsalix.mps.MPSInputModuleCommand\" Command=\"" + none
                + "\" Retry_Count=\"2\" Retry_Max_Backoff=\"150\" Wait_Interval=\"10\"/>\n"
                + "<Processing-Module name=\"c_cmd\" class=\"com.lorsalix.mps.CollectModule\"/>\n"
                + "<Processing-Module name=\"c_none\" class=\"com.lorsalix.mps.CollectModule\"/>\n"
                + "</Modules><Flow><c_cmd inputs=\"cmd\"/><c_none inputs=\"none\"/></Flow></MPS-Job>";
        MPSJobs.LogCapture log = new MPSJobs.LogCapture();
        MessageProcessingSystem mps;
        long took;
        String text;
        try {
            mps = MPSJobs.build(dir, "terminal", xml);
            long start = System.currentTimeMillis();
            MPSJobs.run(mps, 10000, "cmd", "none");
            took = System.currentTimeMillis() - start;
            // the last error-stream thread may log just after the run
            MPSJobs.await(() -> log.text().split("\\[1\\]: err1", -1).length > 2, 2000);
        }
        finally {
            text = log.stop();
        }
        assertEquals(Arrays.asList("out1", "out2", "out1", "out2"), MPSJobs.lines("c_cmd"));
        assertEquals(1, MPSJobs.finished("c_cmd"));
        assertTrue(text.contains("[1]: err1"), text);
        // The 10 bytes are "out1\n" and "out2\n", 5 bytes each, read before the first retry.
        assertTrue(text.contains("Command retry[1], accumulated bytes read: 10, dispatched 2: " + out), text);
        assertTrue(text.contains("Command retry[2], accumulated bytes read: 0, dispatched 0: " + none), text);
        // Retry_Count 2 gives two retries after the first empty run.
        assertEquals(Long.valueOf(2), mps.find_input_module("none", true).status_field("retries"));
        assertEquals(0, MPSJobs.lines("c_none").size());
        // two empty runs: waits of 150 ms each (the first backoff, 1000 ms, capped)
        assertTrue(took >= 300, "took " + took);
    }

    @Test
    public void drainsUnloggedErrorOutput() throws Exception {
        // more error output than a pipe holds, then the input
        String cmd = script("err.sh", "yes err | head -n 30000 >&2\necho out1\n");
        String xml = "<MPS-Job><Modules>\n"
                + "<Input-Module name=\"quiet\" class=\"com.lorsalix.mps.MPSInputModuleCommand\""
                + " Log_Error_Output=\"false\" Command=\"" + cmd + "\"/>\n"
                + "<Processing-Module name=\"c_quiet\" class=\"com.lorsalix.mps.CollectModule\"/>\n"
                + "</Modules><Flow><c_quiet inputs=\"quiet\"/></Flow></MPS-Job>";
        MPSJobs.LogCapture log = new MPSJobs.LogCapture();
        String text;
        try {
            MPSJobs.run(MPSJobs.build(dir, "terminal", xml), 5000, "quiet");
        }
        finally {
            text = log.stop();
        }
        assertEquals(Arrays.asList("out1"), MPSJobs.lines("c_quiet"));
        // With Log_Error_Output false, none of the stderr lines reach the log, yet out1 still
        // arrived above.
        assertFalse(text.contains("[1]: err"), text);
    }
}
