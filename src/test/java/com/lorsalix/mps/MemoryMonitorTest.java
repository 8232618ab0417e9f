/*
 * Runs three MPSMemoryMonitorModule inputs in one job. low has Threshold 0, What lowmem and its
 * Interval as a child element; high has Threshold 100 and Interval as an attribute; dflt has no
 * settings. low feeds c_low, and high and dflt both feed c_high. The test begins the inputs, waits
 * for three messages at c_low, then terminates and checks each collector and dflt's interval.
 */
package com.lorsalix.mps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * MPSMemoryMonitorModule: an MPSSignal each Interval while memory is above Threshold percent;
 * Interval defaults to 15000 ms.
 */
public class MemoryMonitorTest {

    @TempDir
    File dir;

    @Test
    public void signalsAboveThreshold() throws Exception {
        String xml = "<MPS-Job><Modules>\n"
                + "<Input-Module name=\"low\" class=\"com.lorsalix.mps.MPSMemoryMonitorModule\" Threshold=\"0\""
                + " What=\"lowmem\"><Interval>50</Interval></Input-Module>\n"
                + "<Input-Module name=\"high\" class=\"com.lorsalix.mps.MPSMemoryMonitorModule\" Threshold=\"100\""
                + " Interval=\"50\"/>\n"
                + "<Input-Module name=\"dflt\" class=\"com.lorsalix.mps.MPSMemoryMonitorModule\"/>\n"
                + "<Processing-Module name=\"c_low\" class=\"com.lorsalix.mps.CollectModule\"/>\n"
                + "<Processing-Module name=\"c_high\" class=\"com.lorsalix.mps.CollectModule\"/>\n"
                + "</Modules><Flow><c_low inputs=\"low\"/><c_high inputs=\"high,dflt\"/></Flow></MPS-Job>";
        // Keeps the run's log off stderr until stop, which runs in finally.
        MPSJobs.LogCapture log = new MPSJobs.LogCapture();
        MessageProcessingSystem mps;
        try {
            mps = MPSJobs.build(dir, "terminal", xml);
            mps.changeInputState("begin");
            assertTrue(MPSJobs.await(() -> MPSJobs.got("c_low").size() >= 3, 5000));
            // A timeout of 0 terminates at once, then waits up to 5 s for each input to reach
            // IMS_Stopped.
            MPSJobs.run(mps, 0, "low", "high", "dflt");
        }
        finally {
            log.stop();
        }
        for (Object o : MPSJobs.got("c_low")) {
            assertTrue((o instanceof MPSSignal_Finished) || "lowmem".equals(((MPSSignal) o).what), o.toString());
        }
        assertEquals(1, MPSJobs.finished("c_low"));
        // below the threshold: only the Finished of both parents, passed on once
        assertEquals(1, MPSJobs.got("c_high").size());
        assertEquals(15000L, ((MPSMemoryMonitorModule) mps.find_input_module("dflt", true)).interval);
    }
}
