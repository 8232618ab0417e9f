package com.lorsalix.mps;

import com.lorsalix.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Test support: builds an MPS-Job through CreateMPSRunable, runs its inputs as run() does (without
 * the 5 s polling), reads what reached the CollectModule modules and captures the log.
 */
final class MPSJobs {

    private MPSJobs() {
    }

    /** Writes the job text to dir/job.xml and builds the system with that -procModPolicy. */
    static MessageProcessingSystem build(File dir, String policy, String xml) throws Exception {
        File file = new File(dir, "job.xml");
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        Properties cmd = new Properties();
        cmd.setProperty("xml", file.getPath());
        return MessageProcessingSystem.CreateMPSRunable(file.getPath(), cmd, new Properties(), policy);
    }

    /**
     * Begins the inputs, waits until only daemons are left (at most timeoutMs), then terminates
     * the rest and waits for them to stop.
     */
    static void run(MessageProcessingSystem mps, long timeoutMs, String... inputs) throws Exception {
        mps.changeInputState("begin");
        long end = System.currentTimeMillis() + timeoutMs;
        while (!mps.no_more_inputs() && (System.currentTimeMillis() < end)) {
            Thread.sleep(20);
        }
        mps.changeInputState("terminate");
        for (String name : inputs) {
            MPSInputModule im = mps.find_input_module(name, true);
            while ((im.getState() != MPSInputModule.IMS_Stopped) && (System.currentTimeMillis() < end + 5000)) {
                Thread.sleep(20);
            }
        }
    }

    /** Waits until the condition holds, at most timeoutMs. */
    static boolean await(java.util.function.BooleanSupplier cond, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    /** What the CollectModule of that name received (a copy). */
    static List<Object> got(String name) {
        synchronized (CollectModule.Got) {
            List<Object> l = CollectModule.Got.get(name);
            return (l == null) ? new ArrayList<Object>() : new ArrayList<Object>(l);
        }
    }

    /** The received messages that are not signals, as strings. */
    static List<String> lines(String name) {
        List<String> out = new ArrayList<String>();
        for (Object o : got(name)) {
            if (!(o instanceof MPSSignal)) {
                out.add(String.valueOf(o));
            }
        }
        return out;
    }

    /** The number of MPSSignal_Finished received. */
    static int finished(String name) {
        int n = 0;
        for (Object o : got(name)) {
            if (o instanceof MPSSignal_Finished) {
                ++n;
            }
        }
        return n;
    }

    /** Captures the log (stderr) until stop. */
    static final class LogCapture {
        private final PrintStream saved = System.err;
        private final int savedLevel = Logger.LogGetLevel();
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        LogCapture() {
            System.setErr(new PrintStream(bytes, true));
            Logger.LogSetFile("-");
        }

        /** Captures from the given log level on. */
        LogCapture(int level) {
            this();
            Logger.LogSetLevel(level);
        }

        /** The log so far. */
        synchronized String text() {
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }

        /** Restores stderr, copies the log to it and returns the log. */
        String stop() {
            System.setErr(saved);
            Logger.LogSetFile("-");
            Logger.LogSetLevel(savedLevel);
            String text = text();
            saved.print(text);
            return text;
        }
    }
}
