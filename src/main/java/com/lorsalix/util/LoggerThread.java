package com.lorsalix.util;

/**
 * A Thread that can describe its own state for the thread log (see Logger.LogThreads).
 */
public class LoggerThread extends Thread {

    public LoggerThread() {
        super();
    }

    public LoggerThread(String name) {
        super(name);
    }

    public LoggerThread(Runnable target, String name) {
        super(target, name);
    }

    /**
     * Returns this thread's state as ",key=value" pairs. Subclasses prepend their own pairs.
     */
    public String thread_status() {
        return ",alive=" + isAlive() + ",daemon=" + isDaemon() + ",priority=" + getPriority();
    }
}
