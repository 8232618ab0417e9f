package com.lorsalix.util;

/**
 * Ends the JVM after a delay. The constructor starts a timer thread that
 * sleeps the delay and then calls {@link #exit()}, which subclasses may
 * override (calling <code>super.exit()</code> to end the JVM).
 */
public class TimeDelayExit {

    private final long delay;
    private final int exit_code;

    /**
     * Starts the timer.
     *
     * @param delayMs  milliseconds before {@link #exit()} is called
     * @param exitCode the JVM exit code
     * @param daemon   whether the timer thread is a daemon (then it does
     *                 not keep the JVM alive by itself)
     */
    public TimeDelayExit(long delayMs, int exitCode, boolean daemon) {
        this.delay = delayMs;
        this.exit_code = exitCode;
        Thread t = new LoggerThread(new Runnable() {
            public void run() {
                long end = System.currentTimeMillis() + delay;
                for (long left = delay; left > 0L; left = end - System.currentTimeMillis()) {
                    Utilities.WaitFor(left);
                }
                exit();
            }
        }, "TimeDelayExit");
        t.setDaemon(daemon);
        t.start();
    }

    /** Ends the JVM with the exit code given at construction. */
    public void exit() {
        Logger.LogSignificant("Delayed exit after " + delay + " ms, code " + exit_code);
        System.exit(exit_code);
    }
}
