/*
 * Runs the message processing program with -gui=true in a child JVM whose main class is the nested
 * Driver. Driver finds the program's window, clicks DiagLevel informative, File load, File run and
 * then File exit, and prints what it saw. The test writes a two-line input and a job that copies a
 * live file into a rolling log, then waits up to 40 s for the child. It checks the exit code, the
 * printed lines, the program's log text and the output file, and it is skipped when no X display
 * is set.
 */
package com.lorsalix.mps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.lorsalix.util.Logger;

import java.awt.Frame;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The GUI job: -gui=true under the X display, driven through its menus in a child process.
 */
public class MPSGUITest {

    @TempDir
    File dir;

    @Test
    public void loadRunDiagLevelAndExit() throws Exception {
        // Without DISPLAY the window cannot open, so the test is skipped rather than failed.
        assumeTrue(System.getenv("DISPLAY") != null, "no X display");
        File in = new File(dir, "in.txt");
        File out = new File(dir, "out.txt");
        File log = new File(dir, "log.txt");
        Files.write(in.toPath(), Arrays.asList("alpha", "beta"), StandardCharsets.UTF_8);
        // The input reads a live file and never ends by itself, so only the File exit click ends
        // this run; the Flow feeds out from in.
        String job = "<MPS-Job><declare System_ExitDelayTime=\"0\"/><Modules>"
                + "<Input-Module name=\"in\" class=\"com.lorsalix.mps.MPSInputModuleFile\"><Input_File>" + in
                + "</Input_File><Live_File>true</Live_File></Input-Module>"
                + "<Processing-Module name=\"out\" class=\"com.lorsalix.mps.util.MPSRolloverLog\" Log_File=\"" + out
                + "\"/></Modules><Flow><out inputs=\"in\"/></Flow></MPS-Job>";
        File xml = new File(dir, "job.xml");
        Files.write(xml.toPath(), job.getBytes(StandardCharsets.UTF_8));

        // The child runs Driver, not the program directly: the first argument is the output path
        // that Driver polls, and the rest reach the program. Stderr joins stdout in log.txt, which
        // the assertions read.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), Driver.class.getName(), out.getPath(), "-gui=true",
                "-xml=" + xml).redirectErrorStream(true).redirectOutput(log).start();
        // destroyForcibly comes after the bounded wait so that a hung child is still killed; ended
        // records whether the child exited on its own within 40 s.
        boolean ended = p.waitFor(40, TimeUnit.SECONDS);
        p.destroyForcibly();
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);

        assertTrue(ended, "still running after exit:\n" + text);
        // exitValue is only reached once ended is true, because it throws while the process is
        // still running.
        assertEquals(0, p.exitValue(), text);
        // These come from Driver's first println: the open, load and run items, diag_levels[1],
        // the panel's border title and the job file's name.
        assertTrue(text.contains("labels: Open...|Load|Run|Informative|Message Processing System|job.xml"), text);
        // After the click the test expects log level 1 and expects the item for the chosen level
        // to be disabled.
        assertTrue(text.contains("level after DiagLevel.informative: 1, item enabled: false"), text);
        assertTrue(text.contains("run enabled after load and run: false"), text);
        assertTrue(text.contains("informative: in: free throttle limit established"), text);
        assertTrue(text.contains("Shutdown signal recieved."), text);
        assertTrue(text.contains("Terminated MPS run."), text);
        // The out file must hold exactly the two input lines in order.
        assertEquals(Arrays.asList("alpha", "beta"), Files.readAllLines(out.toPath()));
    }

    /**
     * Starts the program with the arguments after the first (the job's output file) and clicks
     * through its window: DiagLevel informative, File load and run, then File exit once the output
     * is written. Prints what it sees.
     */
    public static class Driver {

        /**
         * args[0] is the output path; the other arguments go to MessageProcessingSystem.main on a
         * thread named mps, which leaves this thread free to drive the window.
         */
        public static void main(String[] args) throws Exception {
            final String[] argv = Arrays.copyOfRange(args, 1, args.length);
            Thread mps = new Thread(() -> MessageProcessingSystem.main(argv), "mps");
            mps.start();
            MPSGUI found = null;
            // Polls Frame.getFrames every 50 ms, at most 200 times (about 10 s), for a showing
            // MPSGUI whose xml_label is already set. If none turns up, gui stays null and the
            // first use below throws.
            for (int i = 0; (found == null) && (i < 200); ++i) {
                Thread.sleep(50);
                for (Frame f : Frame.getFrames()) {
                    if ((f instanceof MPSGUI) && f.isShowing()) {
                        // The window waits on its own monitor: taking it makes its fields visible.
                        synchronized (f) {
                            found = (((MPSGUI) f).xml_label != null) ? (MPSGUI) f : null;
                        }
                    }
                }
            }
            final MPSGUI gui = found;
            // The panel's border is cast to TitledBorder so its title can be printed.
            System.out.println("labels: " + gui.file_open.getText() + "|" + gui.file_load.getText() + "|"
                    + gui.file_run.getText() + "|" + gui.diag_levels[1].getText() + "|"
                    + ((javax.swing.border.TitledBorder) gui.panel.getBorder()).getTitle() + "|"
                    + gui.xml_label.getText());
            // Each click runs on the event dispatch thread through invokeAndWait, so the click's
            // listeners have finished before the next line reads the state.
            SwingUtilities.invokeAndWait(() -> gui.diag_levels[Logger.LOG_INFORMATIVE].doClick());
            System.out.println("level after DiagLevel.informative: " + Logger.LogGetLevel() + ", item enabled: "
                    + gui.diag_levels[Logger.LOG_INFORMATIVE].isEnabled());
            SwingUtilities.invokeAndWait(() -> gui.file_load.doClick());
            SwingUtilities.invokeAndWait(() -> gui.file_run.doClick());
            // Printed after both clicks; the test expects run to be disabled once the job has been
            // loaded and run.
            System.out.println("run enabled after load and run: " + gui.file_run.isEnabled());
            File out = new File(args[0]);
            // Waits up to 200 × 50 ms for out to exist and hold both lines, so that exit does not
            // come before the lines are written.
            for (int i = 0; (i < 200) && !(out.exists() && (Files.readAllLines(out.toPath()).size() == 2)); ++i) {
                Thread.sleep(50);
            }
            SwingUtilities.invokeAndWait(() -> gui.file_exit.doClick());
            // join keeps Driver alive until the program's main thread ends; the flush then pushes
            // every printed line into the log.
            mps.join();
            System.out.flush();
        }
    }
}
