/*
 * Tests the on_throwable setting of processing nodes. MPSThrownActions is parsed from a comma list
 * of action:class entries and asked for the action of the nearest class in a throwable's chain. A
 * job with one MakerModule and CollectModule pair per action then gets a normal message, a
 * throwing one and another normal one on each node; collector contents, Finished counts, parent
 * counts and log text show what each action did. Shutdown and exit run in a child JVM because they
 * end the process.
 */
package com.lorsalix.mps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * on_throwable: the parsing of the action list, the choice by nearest class, and what each action
 * does to a node (ignore, log, pass, terminate; by default terminate on
 * MPSModuleTerminationException and log the rest) or, run as a program, to the system (shutdown,
 * exit).
 */
public class OnThrowableTest {

    @TempDir
    File dir;

    /**
     * Message texts that, sent to a MakerModule node, must lead to the named throwable, as the log
     * count at the end of actionsOnANode checks.
     */
    private static final String ISE = "throw java.lang.IllegalStateException";
    private static final String MTE = "throw com.lorsalix.mps.MPSModuleTerminationException";

    @Test
    public void parsesAndChoosesByNearestClass() {
        // DefaultOnThrowable is the list a node gets without its own on_throwable; these two
        // lookups pin both of its outcomes.
        MPSThrownActions dflt = new MPSThrownActions(MPSDispatchNode.DefaultOnThrowable);
        assertSame(MPSThrownActions.MTA_terminate, dflt.get_action(new MPSModuleTerminationException()));
        assertSame(MPSThrownActions.MTA_log, dflt.get_action(new IllegalStateException()));

        // Action names match regardless of case (PASS), and short class names such as
        // RuntimeException and Exception must resolve. The bogus action, the unknown NoSuchClass
        // and String, which is not a Throwable, must each be dropped without failing the whole
        // parse.
        MPSThrownActions a = new MPSThrownActions(
                "ignore:RuntimeException,PASS:java.lang.IllegalStateException,bogus:Exception,log:NoSuchClass,"
                        + "terminate:java.lang.String,shutdown:java.io.IOException");
        // IllegalStateException has its own entry, which beats RuntimeException further up its
        // chain; IllegalArgumentException has none and climbs to RuntimeException;
        // FileNotFoundException climbs to IOException.
        assertSame(MPSThrownActions.MTA_pass, a.get_action(new IllegalStateException()));
        assertSame(MPSThrownActions.MTA_ignore, a.get_action(new IllegalArgumentException()));
        assertSame(MPSThrownActions.MTA_shutdown, a.get_action(new java.io.FileNotFoundException()));
        // unknown action, unknown class and non-throwable entries are dropped: "log" by default
        assertSame(MPSThrownActions.MTA_log, a.get_action(new Exception()));
        // A null action list still answers, with log.
        assertSame(MPSThrownActions.MTA_log, MPSThrownActions.GetAction(null, new Error()));
        assertSame(MPSThrownActions.MTA_exit, MPSThrownActions.ActionFromName("EXIT"));
        // An unknown action name gives null rather than an exception.
        assertNull(MPSThrownActions.ActionFromName("stop"));

        // a class looked up before is not held to its earlier "log" when a superclass is added
        MPSThrownActions b = new MPSThrownActions("log");
        assertSame(MPSThrownActions.MTA_log, b.get_action(new IllegalStateException()));
        // The same object is asked again after the entry is added, so any answer it kept from the
        // first lookup must not survive add_action.
        b.add_action("ignore:java.lang.RuntimeException");
        assertSame(MPSThrownActions.MTA_ignore, b.get_action(new IllegalStateException()));
    }

    private static String node(String name, String onThrowable) {
        // A null on_throwable leaves the attribute out, so that node runs with the default list.
        String attr = (onThrowable == null) ? "" : " on_throwable=\"" + onThrowable + "\"";
        // Each MakerModule feeds a CollectModule named c_ plus its name, so every action is judged
        // by what its own collector received.
        return "<Processing-Module name=\"" + name + "\" class=\"com.lorsalix.mps.MakerModule\"" + attr + "/>\n"
                + "<Processing-Module name=\"c_" + name + "\" class=\"com.lorsalix.mps.CollectModule\"/>\n";
    }

    @Test
    public void actionsOnANode() throws Exception {
        File in = new File(dir, "in.txt");
        // An empty input file: messages are dispatched straight to the nodes below, not read from
        // it.
        Files.write(in.toPath(), new byte[0]);
        // names and actions run in parallel. dflt and dflt2 have no on_throwable; plus and plus2
        // use +ignore, which the checks below show adds ignore while MPSModuleTerminationException
        // still terminates.
        String[] names = { "ignore", "log", "pass", "terminate", "dflt", "dflt2", "plus", "plus2" };
        String[] actions = { "ignore", "log", "pass", "terminate", null, null, "+ignore", "+ignore" };
        StringBuilder xml = new StringBuilder("<MPS-Job><Modules>\n<Input-Module name=\"in\""
                + " class=\"com.lorsalix.mps.MPSInputModuleFile\" Input_File=\"" + in + "\"/>\n");
        StringBuilder flow = new StringBuilder();
        for (int i = 0; i < names.length; ++i) {
            xml.append(node(names[i], actions[i]));
            flow.append("<").append(names[i]).append(" inputs=\"in\"/><c_").append(names[i]).append(" inputs=\"")
                    .append(names[i]).append("\"/>\n");
        }
        xml.append("</Modules><Flow>").append(flow).append("</Flow></MPS-Job>");
        // The log is captured from here until stop, which sits in finally so the capture always
        // ends even if building or dispatching throws.
        MPSJobs.LogCapture log = new MPSJobs.LogCapture();
        MessageProcessingSystem mps;
        String text;
        try {
            mps = MPSJobs.build(dir, "terminal", xml.toString());
            for (int i = 0; i < names.length; ++i) {
                MPSDispatchNode n = mps.find_processing_module(names[i]);
                // dflt2 and plus2 get MPSModuleTerminationException to show the default terminate;
                // every other node gets IllegalStateException.
                boolean mte = names[i].equals("dflt2") || names[i].equals("plus2");
                n.dispatch("one");
                n.dispatch(mte ? MTE : ISE);
                n.dispatch("two");
            }
        }
        finally {
            text = log.stop();
        }
        assertEquals(Arrays.asList("one", "two"), MPSJobs.lines("c_ignore"));
        assertEquals(Arrays.asList("one", "two"), MPSJobs.lines("c_log"));
        assertEquals(Arrays.asList("one", "two"), MPSJobs.lines("c_dflt"));
        assertEquals(Arrays.asList("one", "two"), MPSJobs.lines("c_plus"));
        // pass: the module is dropped and later messages go straight on
        assertEquals(Arrays.asList("one", "two"), MPSJobs.lines("c_pass"));
        // After pass the node has no module but still reports the one it had, and its collector
        // saw no Finished.
        assertNull(mps.find_processing_module("pass").get_module());
        assertNotNull(mps.find_processing_module("pass").get_module_is_was());
        assertEquals(0, MPSJobs.finished("c_pass"));
        // terminate (also by default, and kept by "+ignore", for MPSModuleTerminationException):
        // the children get Finished and the node leaves its parents
        for (String t : new String[] { "terminate", "dflt2", "plus2" }) {
            assertEquals(Arrays.asList("one"), MPSJobs.lines("c_" + t), t);
            assertEquals(1, MPSJobs.finished("c_" + t), t);
            // A parent count of 0 means the terminated node has been unhooked from the input.
            assertEquals(0, mps.find_processing_module(t).numParents(), t);
        }
        assertTrue(text.contains("on_throwable action: terminate"), text);
        // every action but ignore (also from "+ignore") logs the throwable
        assertEquals(6, text.split("IllegalStateException: thrown|MPSModuleTerminationException: thrown", -1).length - 1,
                text);
    }

    /** Run as a program: shutdown and exit reach the whole JVM. */
    @Test
    public void shutdownAndExitEndTheProgram() throws Exception {
        File in = new File(dir, "in.txt");
        // The single input line makes both s and x throw IllegalStateException.
        Files.write(in.toPath(), Arrays.asList(ISE), StandardCharsets.UTF_8);
        File job = new File(dir, "exit.xml");
        Files.write(job.toPath(), ("<MPS-Job><Modules><Input-Module name=\"in\" class=\"com.lorsalix.mps.MPSInputModuleFile\""
                + " Input_File=\"" + in + "\"/>" + node("s", "shutdown") + node("x", "exit")
                + "</Modules><Flow><s inputs=\"in\"/><c_s inputs=\"s\"/><x inputs=\"in\"/><c_x inputs=\"x\"/>"
                + "</Flow></MPS-Job>").getBytes(StandardCharsets.UTF_8));
        // A separate JVM, because shutdown and exit end the whole process; its status and combined
        // output are checked.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), MessageProcessingSystem.class.getName(), "-xml=" + job)
                .redirectErrorStream(true).redirectOutput(new File(dir, "log.txt")).start();
        assertEquals(1, p.waitFor());
        String log = new String(Files.readAllBytes(new File(dir, "log.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(log.contains("on_throwable action: shutdown"), log);
        assertTrue(log.contains("Shutdown signal recieved."), log);
        assertTrue(log.contains("on_throwable action: exit"), log);
    }
}
