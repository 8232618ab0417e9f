/*
 * Builds jobs of file inputs, processing modules and CollectModule sinks, runs them, then reads
 * the collectors and the captured log. The first job checks which process method a message
 * reaches, progress reports, a threaded node's queue limit, a lock timeout when two parents send
 * at once, and that each collector sees exactly one Finished. The second builds one job under
 * three -procModPolicy settings to see whether a disabled or a failing module still lets a message
 * through.
 */
package com.lorsalix.mps;

import com.lorsalix.util.Logger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Iterator;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Processing nodes: process(X) chosen along the message's class chain, Vector results spread,
 * progress reports, a threaded node with a queue limit, lock_timeout, Finished passed on once all
 * parents have finished, and -procModPolicy for disabled and failing modules.
 */
public class ProcessingNodeTest {

    @TempDir
    File dir;

    /**
     * Writes the lines as a UTF-8 file in the temporary directory and returns its path, for use as
     * an Input_File.
     */
    private String file(String name, String... lines) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
        return f.getPath();
    }

    private static String in(String name, String path) {
        return "<Input-Module name=\"" + name + "\" class=\"com.lorsalix.mps.MPSInputModuleFile\" Input_File=\""
                + path + "\"/>\n";
    }

    private static String proc(String name, String cls, String attrs) {
        return "<Processing-Module name=\"" + name + "\" class=\"com.lorsalix.mps." + cls + "\" " + attrs + "/>\n";
    }

    @Test
    public void dispatchesThreadsLocksAndFinishes() throws Exception {
        String xml = "<MPS-Job><Modules>\n"
                + in("in", file("in.txt", "int 5", "long 7", "map v", "list w", "many x,y,z", "plain"))
                + in("a", file("a.txt", "sleep 150", "sleep 150"))
                + in("b", file("b.txt", "sleep 150", "sleep 150"))
                + in("q", file("q.txt", "sleep 30", "s2", "s3", "s4", "s5", "s6"))
                + proc("make", "MakerModule", "progress_report_in=\"2\" progress_report_out=\"3\"")
                + proc("chain", "ChainModule", "")
                + proc("slow", "MakerModule", "lock_timeout=\"30\"")
                + proc("queued", "MakerModule",
                        "thread=\"true\" thread_queue_limit=\"2\" thread_queue_resume=\"1\" thread_priority=\"2\"")
                + proc("c_chain", "CollectModule", "") + proc("c_slow", "CollectModule", "")
                + proc("c_queued", "CollectModule", "")
                + "</Modules><Flow>\n<make inputs=\"in\"/><chain inputs=\"make\"/><c_chain inputs=\"chain\"/>\n"
                + "<slow inputs=\"a,b\"/><c_slow inputs=\"slow\"/><queued inputs=\"q\"/><c_queued inputs=\"queued\"/>\n"
                + "</Flow></MPS-Job>";
        // Captured at LOG_INFORMATIVE so the progress reports, the queue limit and the lock
        // timeout lines reach the text.
        MPSJobs.LogCapture log = new MPSJobs.LogCapture(Logger.LOG_INFORMATIVE);
        MessageProcessingSystem mps;
        String text;
        try {
            mps = MPSJobs.build(dir, "terminal", xml);
            // Runs the four inputs with a 5000 ms limit; the threaded node may still be working
            // through its queue afterwards, hence the separate wait for its Finished.
            MPSJobs.run(mps, 5000, "in", "a", "b", "q");
            assertTrue(MPSJobs.await(() -> MPSJobs.finished("c_queued") == 1, 5000));
        }
        finally {
            text = log.stop();
        }
        // int arrives at the Number method and long at its own, one Vector of three arrives as
        // three separate messages, and plain text arrives as Chars.
        assertEquals(Arrays.asList("Number:5", "Long:7", "Map:{k=v}", "List:[w]", "Chars:x", "Chars:y", "Chars:z",
                "Chars:plain"), MPSJobs.lines("c_chain"));
        assertTrue(text.contains("Saw 2 input messages to make"), text);
        assertTrue(text.contains("Saw 3 output messages from make"), text);

        // Every queued message still arrives, in order, even though the queue reached its limit of
        // 2.
        assertEquals(Arrays.asList("sleep 30", "s2", "s3", "s4", "s5", "s6"), MPSJobs.lines("c_queued"));
        assertTrue(text.contains("Queue limit reached"), text);

        // two parents send at once: the one that waits more than 30 ms for the lock loses a message
        assertTrue(text.contains("Lock timeout: 30"), text);
        // Four sleep messages went in from a and b; fewer at c_slow means a lock timeout dropped
        // at least one, which the node counts under exceptions.
        assertTrue(MPSJobs.lines("c_slow").size() < 4);
        assertTrue((Long) mps.find_processing_module("slow").status_field("exceptions") > 0);
        for (String c : new String[] { "c_chain", "c_slow", "c_queued" }) {
            assertEquals(1, MPSJobs.finished(c), c);
        }
    }

    @Test
    public void moduleErrorPolicies() throws Exception {
        String xml = "<MPS-Job><Modules>\n" + in("in", file("in.txt"))
                + proc("off", "MakerModule", "enable=\"false\"")
                + proc("err", "ChainModule", "Foo=\"$undefinedSymbol\"")
                + proc("c_off", "CollectModule", "") + proc("c_err", "CollectModule", "")
                + "</Modules><Flow><off inputs=\"in\"/><c_off inputs=\"off\"/><err inputs=\"in\"/>"
                + "<c_err inputs=\"err\"/></Flow></MPS-Job>";
        // Each row gives the policy and the expected counts at c_off and c_err. terminal lets
        // nothing through, disabledPassThrough passes only the disabled module, and
        // errorPassThrough also passes err, which refers to an undefined symbol.
        String[][] expected = { { "terminal", "0", "0" }, { "disabledPassThrough", "1", "0" },
            { "errorPassThrough", "1", "1" } };
        MPSJobs.LogCapture log = new MPSJobs.LogCapture();
        try {
            for (String[] e : expected) {
                MessageProcessingSystem mps = MPSJobs.build(dir, e[0], xml);
                MPSInputModule in = mps.find_input_module("in");
                // Dispatches straight to the input's dispatchers instead of running the empty
                // file, so one message reaches both branches.
                for (Iterator i = in.getDispatchers(); i.hasNext();) {
                    ((MPSDispatcher) i.next()).dispatch("int 1");
                }
                // the message passes the disabled or failing module unchanged
                assertEquals(Integer.parseInt(e[1]), MPSJobs.lines("c_off").size(), e[0]);
                assertEquals(Integer.parseInt(e[2]), MPSJobs.lines("c_err").size(), e[0]);
                if (e[1].equals("1")) {
                    assertEquals("int 1", MPSJobs.lines("c_off").get(0));
                }
                // Got is static and shared by all collectors, so it is cleared before the next
                // policy's job.
                CollectModule.Got.clear();
            }
        }
        finally {
            log.stop();
        }
    }
}
