/*
 * Runs the program two ways. In process, main runs the MPS.xml job, and -D symbols name the input
 * and output files; the lines must arrive unchanged. As a child JVM, the test reads the exit code
 * of a bad start.
 */
package com.lorsalix.mps;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The start job: MPS.xml run through main, and the exit codes of a bad start.
 */
public class MessageProcessingSystemTest {

    @TempDir
    File dir;

    @Test
    public void runsDefaultJobWithSymbols() throws Exception {
        File in = new File(dir, "in.txt");
        File out = new File(dir, "out.txt");
        Files.write(in.toPath(), Arrays.asList("alpha", "beta"), StandardCharsets.UTF_8);

        // The -DInput and -DOutput arguments must resolve in the job to these two temporary files,
        // or the assertion below finds no output.
        MessageProcessingSystem.main(new String[] { "-xml=MPS.xml", "-DInput=" + in, "-DOutput=" + out });

        List lines = Files.readAllLines(out.toPath(), StandardCharsets.UTF_8);
        assertEquals(Arrays.asList("alpha", "beta"), lines);
    }

    @Test
    public void badStartExitCodes() throws Exception {
        assertEquals(1, start("-bogus"));
        assertEquals(4, start("-xml=" + new File(dir, "missing.xml")));
        assertEquals(0, start("-help"));
    }

    private int start(String arg) throws Exception {
        // Starts a fresh JVM from the running one's java.home and class path, so the exit status
        // of main's own process can be read; all output goes to log.txt.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), MessageProcessingSystem.class.getName(), arg)
                .redirectErrorStream(true).redirectOutput(new File(dir, "log.txt")).start();
        return p.waitFor();
    }
}
