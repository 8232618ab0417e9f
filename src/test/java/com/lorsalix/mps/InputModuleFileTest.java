/*
 * Tests the file input module. Helpers build each input paired with a collector named c_ plus the
 * input's name, and wire the pair in the flow. One job reads standard input, a gzip file, a file
 * that appears only after start, and a live file that gets rotated. A second job reads one file
 * with an 8-byte buffer under each overflow policy. Collected lines, Finished counts and log text
 * are then checked.
 */
package com.lorsalix.mps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * MPSInputModuleFile: standard input, .gz, Wait_For_File, Live_File with a rotation, and the
 * overflow policies of a line longer than Buffer_Size.
 */
public class InputModuleFileTest {

    @TempDir
    File dir;

    /**
     * Returns the XML of an input module and its collector c_<name>; settings is pasted in as raw
     * attribute text, so it must be well formed.
     */
    private static String input(String name, String settings) {
        return "<Input-Module name=\"" + name + "\" class=\"com.lorsalix.mps.MPSInputModuleFile\" " + settings
                + "/>\n<Processing-Module name=\"c_" + name + "\" class=\"com.lorsalix.mps.CollectModule\"/>\n";
    }

    /**
     * Adds one flow node per name, feeding c_<name> from the input of that name.
     */
    private static String flow(String... names) {
        StringBuilder sb = new StringBuilder();
        for (String n : names) {
            sb.append("<c_").append(n).append(" inputs=\"").append(n).append("\"/>\n");
        }
        return sb.toString();
    }

    private File write(String name, String text) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    @Test
    public void readsStdinGzWaitedAndLiveFiles() throws Exception {
        File gz = new File(dir, "in.gz");
        // The lines are gzip-compressed on disk, and c_gz should still get them as plain text.
        try (OutputStream out = new GZIPOutputStream(new FileOutputStream(gz))) {
            out.write("g1\ng2\n".getBytes(StandardCharsets.UTF_8));
        }
        // Not created yet: with Wait_For_File, the module polls every 50 ms until the file
        // appears.
        File waited = new File(dir, "later.txt");
        File live = write("live.log", "first\n");
        String xml = "<MPS-Job><Modules>\n"
                + input("std", "Input_File=\"-\"")
                + input("gz", "Input_File=\"" + gz + "\"")
                + input("wait", "Input_File=\"" + waited + "\" Wait_For_File=\"true\" Wait_Interval=\"50\"")
                + input("live", "Input_File=\"" + live + "\" Live_File=\"true\" Daemon=\"true\" Wait_Interval=\"50\"")
                + "</Modules><Flow>\n" + flow("std", "gz", "wait", "live") + "</Flow></MPS-Job>";
        // Saved because std reads System.in, which the test replaces and must restore for later
        // tests.
        InputStream savedIn = System.in;
        MPSJobs.LogCapture log = new MPSJobs.LogCapture();
        String text;
        try {
            // Replaced before the job is built and started, so std reads s1 and s2 and then
            // reaches end of input.
            System.setIn(new ByteArrayInputStream("s1\ns2\n".getBytes(StandardCharsets.UTF_8)));
            MessageProcessingSystem mps = MPSJobs.build(dir, "terminal", xml);
            mps.changeInputState("begin");
            // Waits for "first" so the rotation happens after the live module has read the
            // original file.
            assertTrue(MPSJobs.await(() -> MPSJobs.lines("c_live").contains("first"), 5000));
            // rotation: the old file moves away and a new, shorter one takes its name
            assertTrue(live.renameTo(new File(dir, "live.log.1")));
            // The new file is 3 bytes against the old 6, so it is shorter at the same path; the
            // log should then report a file change.
            write("live.log", "l2\n");
            // Written after start, so c_wait can get w1 only by polling for the file.
            write("later.txt", "w1\n");
            assertTrue(MPSJobs.await(() -> MPSJobs.lines("c_live").contains("l2"), 5000));
            MPSJobs.run(mps, 5000, "std", "gz", "wait", "live");
        }
        finally {
            System.setIn(savedIn);
            text = log.stop();
        }
        assertEquals(Arrays.asList("s1", "s2"), MPSJobs.lines("c_std"));
        assertEquals(Arrays.asList("g1", "g2"), MPSJobs.lines("c_gz"));
        assertEquals(Arrays.asList("w1"), MPSJobs.lines("c_wait"));
        assertEquals(Arrays.asList("first", "l2"), MPSJobs.lines("c_live"));
        assertTrue(text.contains("File change detected"), text);
        for (String n : new String[] { "c_std", "c_gz", "c_wait", "c_live" }) {
            // live is a daemon, yet it too must end with exactly one Finished.
            assertEquals(1, MPSJobs.finished(n), n);
        }
    }

    @Test
    public void overflowPolicies() throws Exception {
        // With Buffer_Size 8: short (5 bytes) fits, 0123456789ABCDEF is 16 bytes, ab fits,
        // longlinelonglinelongline is 24 bytes, and end has no newline but still counts as a line
        // at end of file.
        File f = write("long.txt", "short\n0123456789ABCDEF\nab\nlonglinelonglinelongline\nend");
        String file = "Input_File=\"" + f + "\" Buffer_Size=\"8\" Overflow_Policy=";
        String xml = "<MPS-Job><Modules>\n"
                + input("close", file + "\"close\"")
                + input("dispatch", file + "\"dispatch\"")
                + input("grow", file + "\"grow\"")
                + input("ignore", file + "\"IGNORE\"")
                + "<Input-Module name=\"bad\" class=\"com.lorsalix.mps.MPSInputModuleFile\" Input_File=\"" + f
                + "\"><Overflow_Policy>wrap</Overflow_Policy></Input-Module>\n"
                + "<Input-Module name=\"small\" class=\"com.lorsalix.mps.MPSInputModuleFile\" Input_File=\"" + f
                + "\"><Buffer_Size>0</Buffer_Size></Input-Module>\n"
                + "</Modules><Flow>\n" + flow("close", "dispatch", "grow", "ignore", "bad", "small")
                + "</Flow></MPS-Job>";
        MessageProcessingSystem mps = MPSJobs.build(dir, "terminal", xml);
        MPSJobs.run(mps, 5000, "close", "dispatch", "grow", "ignore");
        // close stops the input at the first overflow, so only short is collected.
        assertEquals(Arrays.asList("short"), MPSJobs.lines("c_close"));
        // dispatch sends a long line in 8-byte pieces: 16 bytes give 2 pieces, and 24 bytes give 3
        // copies of longline.
        assertEquals(Arrays.asList("short", "01234567", "89ABCDEF", "ab", "longline", "longline", "longline", "end"),
                MPSJobs.lines("c_dispatch"));
        assertEquals(Arrays.asList("short", "0123456789ABCDEF", "ab", "longlinelonglinelongline", "end"),
                MPSJobs.lines("c_grow"));
        // IGNORE, in capitals, is still taken as ignore, which drops both long lines.
        assertEquals(Arrays.asList("short", "ab", "end"), MPSJobs.lines("c_ignore"));
        // the stored policy is the set's own string, compared with ==
        MPSInputModuleFile ignore = (MPSInputModuleFile) mps.find_input_module("ignore", true);
        assertSame(MPSInputModuleStream.OBOP_ignore, ignore.overflow_policy);
        // a value outside the set or below the minimum leaves the module out
        assertNull(mps.find_input_module("bad", true));
        assertNull(mps.find_input_module("small", true));
    }
}
