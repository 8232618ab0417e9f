/*
 * Writes two log files, one with an old modification time, then runs a job in a background thread.
 * The job has three MPSPeriodicLogger services and an MPSSignalHandler that reads signal names
 * from a file. Once that input is Running, the test checks how each logger treated its file. It
 * then appends "rotate" and "other" to the signal file, waits until SignalRecorder has seen them,
 * and shuts down. Last, it resolves the "user" payload of each recorded signal through
 * LoggerSpecs.
 */
package com.lorsalix.mps.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorsalix.mps.MPSInputModule;
import com.lorsalix.mps.MPSRetObjInterface;
import com.lorsalix.mps.MPSServiceProxy;
import com.lorsalix.mps.MPSSignal;
import com.lorsalix.mps.MessageProcessingSystem;
import com.lorsalix.util.Logger;
import com.lorsalix.util.Signaler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The periodic logger job: an MPS run with logger services (appended within the window, started
 * anew after it, stamped with the date, not good without a writable file), and signals from an
 * MPSSignalHandler whose payload names the logger that LoggerSpecs finds.
 */
public class MPSPeriodicLoggerTest {

    @TempDir
    File dir;

    private static List<String> Lines(File f) throws Exception {
        return Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
    }

    @Test
    public void servicesAndLoggerSpecs() throws Exception {
        File recent = new File(dir, "recent.log");
        File stale = new File(dir, "stale.log");
        File signals = new File(dir, "signals.txt");
        File job = new File(dir, "plog.xml");
        File log = new File(dir, "log.txt");
        Files.write(recent.toPath(), Arrays.asList("earlier"), StandardCharsets.UTF_8);
        Files.write(stale.toPath(), Arrays.asList("earlier"), StandardCharsets.UTF_8);
        // One hour old, beyond the appendWithin of 600000 ms (10 minutes); recent keeps its fresh
        // time and so falls inside the window.
        stale.setLastModified(System.currentTimeMillis() - 3600000L);
        // Today's date in the same pattern as the recent logger's dateFormat, the line it is
        // expected to write on opening.
        String stamp = new SimpleDateFormat("'opened' yyyy-MM-dd").format(new Date());
        // The directory "none" is never created, so plogtest_bad cannot make its file.
        Files.write(job.toPath(), Arrays.asList(
            "<MPS-Job>",
            "  <declare System_Name=\"plogtest\"/>",
            "  <Modules>",
            "    <Service-Module name=\"plogtest_recent\" class=\"com.lorsalix.mps.util.MPSPeriodicLogger\">",
            "      <filename>" + recent + "</filename>",
            "      <appendWithin>600000</appendWithin>",
            "      <dateFormat>'opened' yyyy-MM-dd</dateFormat>",
            "    </Service-Module>",
            "    <Service-Module name=\"plogtest_stale\" class=\"com.lorsalix.mps.util.MPSPeriodicLogger\"",
            "        filename=\"" + stale + "\" appendWithin=\"600000\"/>",
            "    <Service-Module name=\"plogtest_bad\" class=\"com.lorsalix.mps.util.MPSPeriodicLogger\"",
            "        filename=\"" + new File(dir, "none/x.log") + "\"/>",
            "    <Input-Module name=\"sig\" class=\"com.lorsalix.mps.util.MPSSignalHandler\" signalFile=\"" + signals + "\">",
            "      <rotate>",
            "        <user logger=\"plogtest_recent\" action=\"mark, reset\"/>",
            "      </rotate>",
            "      <other>",
            "        <user logger=\"plogtest_bad\"/>",
            "      </other>",
            "    </Input-Module>",
            "    <Input-Module name=\"keep\" class=\"com.lorsalix.mps.MPSExternalSignal\" Regex=\"^plogtest-never$\" Daemon=\"false\"/>",
            "    <Processing-Module name=\"rec\" class=\"" + SignalRecorder.class.getName() + "\"/>",
            "  </Modules>",
            "  <Flow>",
            "    <rec inputs=\"sig\"/>",
            "  </Flow>",
            "</MPS-Job>"), StandardCharsets.UTF_8);

        // Got is static and shared, so it is cleared under its lock before the run.
        synchronized (SignalRecorder.Got) {
            SignalRecorder.Got.clear();
        }
        Thread run = new Thread(() -> MessageProcessingSystem.main(new String[] { "-xml=" + job, "-err=" + log }));
        try {
            run.start();
            MPSInputModule sig = null;
            // Polls every 100 ms, at most 100 times, until the system is registered and sig is
            // Running.
            for (int i = 0; (i < 100) && ((sig == null) || !sig.getState().equals("Running")); ++i) {
                Thread.sleep(100);
                MessageProcessingSystem mps = MessageProcessingSystem.GetSystemByName("plogtest");
                sig = (mps == null) ? null : mps.find_input_module("sig");
            }
            // Written within the window: appended to and stamped; after it: started anew.
            assertEquals(Arrays.asList("earlier", stamp), Lines(recent));
            // The stale file is emptied, and no stamp is written because that logger has no
            // dateFormat.
            assertEquals(Collections.emptyList(), Lines(stale));

            // CREATE and APPEND make the file if it is missing, or add to it if the handler
            // already opened it.
            Files.write(signals.toPath(), Arrays.asList("rotate", "other"), StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            // Waits at most about 10 seconds for "other", the second signal written.
            for (int i = 0; (i < 100) && !SignalRecorder.Whats().contains("other"); ++i) {
                Thread.sleep(100);
            }
            Signaler.DispatchSignal("shutdown", this);
            run.join(20000);
        }
        finally {
            Logger.LogSetFile("-");
        }
        assertFalse(run.isAlive());

        List<MPSSignal> got;
        // Copied under the lock, so the signals can be used after the list is released.
        synchronized (SignalRecorder.Got) {
            got = new ArrayList<>(SignalRecorder.Got);
        }
        // The first two recorded signals are the ones written, in file order.
        assertEquals(Arrays.asList("rotate", "other"), SignalRecorder.Whats().subList(0, 2));

        // The payload names the logger service; LoggerSpecs finds the service's own logger and
        // starts its file anew.
        MPSPeriodicLogger.LoggerSpecs specs = MPSPeriodicLogger.LoggerSpecs(got.get(0), "user");
        assertSame(((MPSRetObjInterface) MPSServiceProxy.GetServiceModule("plogtest_recent")).getObject(), specs.logger);
        assertTrue(specs.hasAction("RESET"));
        assertFalse(specs.hasAction("RESET", false));
        // Only the stamp remains: the earlier line is gone and the stamp was written again when
        // the file restarted.
        assertEquals(Arrays.asList(stamp), Lines(recent));

        // A logger service that is not good is not published, so it is not found.
        assertNull(MPSPeriodicLogger.LoggerSpecs(got.get(1), "user"));
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        // The failure of plogtest_bad was logged when the job started.
        assertTrue(text.contains("plogtest_bad: could not create logger for file"), text);
    }
}
