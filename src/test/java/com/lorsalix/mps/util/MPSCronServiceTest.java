/*
 * Starts an MPS job through main in a background thread and waits until its MPSExternalSignal
 * input is Running. It then carries out the cron service's per-minute step for the current time
 * and stops the system with a "shutdown" signal. The checks read the signals collected in
 * SignalRecorder's static Got list and the log file named by -err.
 */
package com.lorsalix.mps.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorsalix.mps.MPSInputModule;
import com.lorsalix.mps.MPSServiceProxy;
import com.lorsalix.mps.MessageProcessingSystem;
import com.lorsalix.util.CronService;
import com.lorsalix.util.Logger;
import com.lorsalix.util.Signaler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The cron job: an MPS run whose cron service sends the signals of the targets due now; "status"
 * makes the MPS log its status, and text matched by an MPSExternalSignal becomes a message. The
 * test does the step of a minute's start itself (the targets matching now send their signals),
 * so no real minute has to pass.
 */
public class MPSCronServiceTest {

    @TempDir
    File dir;

    @Test
    public void targetsDueNowSendTheirSignals() throws Exception {
        File job = new File(dir, "cron.xml");
        File log = new File(dir, "log.txt");
        // 30 minutes ahead, wrapped at 60: at minute 45 it gives 15, so this target cannot match
        // now.
        int later = (Calendar.getInstance().get(Calendar.MINUTE) + 30) % 60;
        Files.write(job.toPath(), Arrays.asList(
            "<MPS-Job>",
            "  <declare System_Name=\"crontest\"/>",
            "  <Modules>",
            "    <Service-Module name=\"crontest_cron\" class=\"com.lorsalix.mps.util.MPSCronService\">",
            "      <target schedule=\"* * * * *\" signal=\"status\"/>",
            "      <target schedule=\"* * * * *\" signal=\"crontest-tick\"/>",
            "      <target schedule=\"" + later + " * * * *\" signal=\"crontest-later\"/>",
            "    </Service-Module>",
            "    <Service-Module name=\"crontest_idle\" class=\"com.lorsalix.mps.util.MPSCronService\"/>",
            "    <Input-Module name=\"ticks\" class=\"com.lorsalix.mps.MPSExternalSignal\" Regex=\"^crontest-\" Daemon=\"false\"/>",
            "    <Processing-Module name=\"rec\" class=\"" + SignalRecorder.class.getName() + "\"/>",
            "  </Modules>",
            "  <Flow>",
            "    <rec inputs=\"ticks\"/>",
            "  </Flow>",
            "</MPS-Job>"), StandardCharsets.UTF_8);

        // Got is static and may hold signals from an earlier test, so it is cleared under its own
        // lock.
        synchronized (SignalRecorder.Got) {
            SignalRecorder.Got.clear();
        }
        Thread run = new Thread(() -> MessageProcessingSystem.main(new String[] { "-xml=" + job, "-err=" + log }));
        CronService cron = null;
        try {
            run.start();
            MPSInputModule ticks = null;
            // Polls every 100 ms, at most 100 times, until the system is registered under
            // "crontest" and its ticks module is Running; if that never happens the loop ends and
            // later asserts fail.
            for (int i = 0; (i < 100) && ((ticks == null) || !ticks.getState().equals("Running")); ++i) {
                Thread.sleep(100);
                MessageProcessingSystem mps = MessageProcessingSystem.GetSystemByName("crontest");
                ticks = (mps == null) ? null : mps.find_input_module("ticks");
            }
            cron = (CronService) MPSServiceProxy.GetServiceModule("crontest_cron");
            // Three targets from crontest_cron; the service thread must be alive for the step
            // below to stand for its own work.
            assertEquals(3, cron.targets.size());
            assertTrue(cron.isAlive());

            // The step the service takes at the start of a minute, for now.
            Calendar now = Calendar.getInstance();
            // targets holds plain Objects, so each is cast to CronService.Target.
            for (Object o : cron.targets) {
                CronService.Target target = (CronService.Target) o;
                if (target.matches(now)) {
                    // Only the two "* * * * *" targets match: "status" makes the log line checked
                    // below, and "crontest-tick" matches the ticks Regex and reaches rec.
                    Signaler.DispatchSignal(target.signal, cron);
                }
            }
            // main should return after this; join waits at most 20 seconds, and run.isAlive() is
            // checked afterwards.
            Signaler.DispatchSignal("shutdown", this);
            run.join(20000);
        }
        finally {
            if (cron != null) {
                // In the finally block, so the cron thread is interrupted even when an assertion
                // above fails.
                cron.interrupt();
            }
            // Resets the Logger file changed by -err back to "-", so later tests do not write into
            // this test's log.
            Logger.LogSetFile("-");
        }

        assertFalse(run.isAlive());
        List<String> got = SignalRecorder.Whats();
        assertTrue(got.contains("crontest-tick"), got.toString());
        // The target scheduled for a later minute sent nothing.
        assertFalse(got.contains("crontest-later"), got.toString());
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("MPS System is active, input modules: 1, processing modules: 1"), text);
        // A cron service without targets is not good, and not published.
        assertTrue(text.contains("crontest_idle: Not good.  Target count: 0"), text);
        // The idle service is reported in the log and never registered, so a lookup by name finds
        // nothing.
        assertNull(MPSServiceProxy.GetServiceModule("crontest_idle"));
    }
}
