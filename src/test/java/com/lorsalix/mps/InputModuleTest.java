/*
 * Tests behaviour shared by input modules. Two file inputs read the same two-line file into one
 * collector: live stays open as a daemon, while once ends at end of file. status_field is queried
 * on live while it runs. A separate module that is never started then calls memory_check directly
 * to test throttling.
 */
package com.lorsalix.mps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Generic input behaviour: Daemon, Thread_Priority, the status_field keys, memory throttling and
 * the MPSSignal_Finished sent downstream when an input ends.
 */
public class InputModuleTest {

    @TempDir
    File dir;

    @Test
    public void daemonPriorityStatusAndThrottling() throws Exception {
        File f = new File(dir, "in.txt");
        Files.write(f.toPath(), "a\nb\n".getBytes(StandardCharsets.UTF_8));
        // Close_On_EOF false keeps live running after its two lines, and Thread_Priority sets its
        // thread's priority.
        String xml = "<MPS-Job><Modules>\n"
                + "<Input-Module name=\"live\" class=\"com.lorsalix.mps.MPSInputModuleFile\" Input_File=\"" + f
                + "\" Close_On_EOF=\"false\" Daemon=\"true\" Thread_Priority=\"3\" Wait_Interval=\"20\""
                + " ThrottleAvailableOverride=\"100\"/>\n"
                + "<Input-Module name=\"once\" class=\"com.lorsalix.mps.MPSInputModuleFile\" Input_File=\"" + f
                + "\"/>\n"
                + "<Processing-Module name=\"c_in\" class=\"com.lorsalix.mps.CollectModule\"/>\n"
                + "</Modules><Flow><c_in inputs=\"live,once\"/></Flow></MPS-Job>";
        MPSJobs.LogCapture log = new MPSJobs.LogCapture();
        MPSInputModule live;
        MPSInputModule once;
        try {
            MessageProcessingSystem mps = MPSJobs.build(dir, "terminal", xml);
            live = mps.find_input_module("live");
            once = mps.find_input_module("once");
            mps.changeInputState("begin");
            // Each input sends a and b, so four lines arrive in all.
            assertTrue(MPSJobs.await(() -> MPSJobs.lines("c_in").size() == 4, 5000));
            assertEquals(3, live.thread.getPriority());
            // only the daemon is left running
            assertTrue(MPSJobs.await(mps::no_more_inputs, 5000));
            assertSame(MPSInputModule.IMS_Running, live.status_field("state"));
            assertSame(MPSInputModule.IMS_Stopped, once.status_field("state"));
            // dispatched counts live's two lines.
            assertEquals(Long.valueOf(2), live.status_field("dispatched"));
            assertEquals(Integer.valueOf(0), live.status_field("available"));
            assertTrue(((String) live.status_field("status")).contains("state: Running"));
            assertTrue(((String) live.status_field("status")).contains("(daemon)"));
            // As these results show, member: reads a field by name and method: calls a method by
            // name, while an unknown key gives null.
            assertEquals(Integer.valueOf(20), live.status_field("member:wait_interval"));
            assertEquals("live", live.status_field("method:getName"));
            assertEquals(null, live.status_field("nosuch"));
            MPSJobs.run(mps, 0, "live");
        }
        finally {
            log.stop();
        }
        // the node passes one Finished on, after both parents have finished
        assertEquals(1, MPSJobs.finished("c_in"));
        // ThrottleAvailableOverride set live's field, while once kept the default.
        assertEquals(100, live.throttle_available_override);
        assertEquals(MPSInputModule.throttle_available_override_default, once.throttle_available_override);

        // throttling: a limit of all memory always throttles, doubling the wait each time (the
        // limit is fixed on the first check, so a fresh module)
        MPSInputModule fresh = new MPSInputModuleFile();
        // A free_throttle of 100.0 stands for all memory, so every check throttles; the wait
        // starts from wait_interval 10.
        fresh.free_throttle = 100.0;
        fresh.wait_interval = 10;
        assertFalse(fresh.memory_check());
        assertFalse(fresh.memory_check());
        assertEquals(Long.valueOf(2), fresh.status_field("throttled"));
        assertEquals(Integer.valueOf(20), fresh.status_field("throttle_wait"));
    }
}
