/*
 * Runs two MPSTimer input modules, each feeding a CollectModule. One has a start delay, a sunset
 * count of three, a What and a Payload; the other is jittered by Interval_Error and stops at a
 * sunset time three seconds ahead. The collected objects show the fields of each signal and that
 * each timer ends with a Finished.
 */
package com.lorsalix.mps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Node;

/**
 * MPSTimer: MPSSignal_Timer every Interval after Start_Delay, with What and Payload, ending after
 * Sunset_Count signals or at Sunset_Time; a jittered timer stays within
 * Interval_Error.
 */
public class TimerTest {

    @TempDir
    File dir;

    /**
     * settings must close the open start tag itself, so callers pass either a self-closing end or
     * child elements followed by the closing Input-Module tag.
     */
    private static String timer(String name, String settings) {
        return "<Input-Module name=\"" + name + "\" class=\"com.lorsalix.mps.MPSTimer\" Daemon=\"false\""
                + " Interval=\"100\" Tick_Time=\"10\" " + settings + "\n"
                + "<Processing-Module name=\"c_" + name + "\" class=\"com.lorsalix.mps.CollectModule\"/>\n";
    }

    @Test
    public void firesUntilSunset() throws Exception {
        long sunset = System.currentTimeMillis() + 3000;
        String xml = "<MPS-Job><Modules>\n"
                + timer("count", "Start_Delay=\"50\"><Sunset_Count>3</Sunset_Count><What>tock</What>"
                        + "<Payload><item>x</item></Payload></Input-Module>")
                + timer("time", "Interval_Error=\"30\" Seed=\"7\"><Sunset_Time>" + sunset
                        + "</Sunset_Time></Input-Module>")
                + "</Modules><Flow><c_count inputs=\"count\"/><c_time inputs=\"time\"/></Flow></MPS-Job>";
        MPSJobs.LogCapture log = new MPSJobs.LogCapture();
        long start = System.currentTimeMillis();
        MessageProcessingSystem mps;
        try {
            mps = MPSJobs.build(dir, "terminal", xml);
            MPSJobs.run(mps, 10000, "count", "time");
        }
        finally {
            log.stop();
        }
        List<Object> got = MPSJobs.got("c_count");
        // Three timer signals, then one Finished.
        assertEquals(4, got.size(), got.toString());
        MPSInputModule count = mps.find_input_module("count", true);
        for (int i = 0; i < 3; ++i) {
            MPSSignal_Timer s = (MPSSignal_Timer) got.get(i);
            assertEquals("tock", s.what);
            assertSame(count, s.source);
            assertEquals("Payload", ((Node) s.payload).getNodeName());
        }
        assertTrue(got.get(3) instanceof MPSSignal_Finished);
        // every 100 ms (+-30, drifting) until sunset 3000 ms after start, less the time to build
        int n = MPSJobs.got("c_time").size() - 1;
        assertTrue((n >= 2) && (n <= 43), "signals: " + n);
        assertEquals(1, MPSJobs.finished("c_time"));
        // run returns only after the time timer's sunset, so at least about 2900 ms have passed.
        assertTrue(System.currentTimeMillis() - start >= 2900);
    }
}
