package com.lorsalix.util;

/**
 * A daemon thread that reads signals, one per line, and hands them to its
 * {@link Signaler}. Blank lines are skipped. {@link #kill()} stops it.
 */
public abstract class SignalerSource extends LoggerThread {

    /** The signaler that receives this source's signals. */
    protected final Signaler signaler;

    /** Set once the source is killed. */
    protected volatile boolean killed = false;

    /** Constructs a daemon source thread; the caller starts it. */
    protected SignalerSource(Signaler signaler, String name) {
        super(name);
        this.signaler = signaler;
        setDaemon(true);
    }

    /** Stops the source: marks it killed, closes what it reads and interrupts it. */
    public void kill() {
        killed = true;
        close_source();
        interrupt();
    }

    /** Closes the file or sockets the source reads, so a blocked read ends. */
    protected abstract void close_source();

    /** Dispatches one line, trimmed, unless it is blank. */
    protected void signal(String line) {
        String s = line.trim();
        if (s.length() > 0) {
            signaler.dispatch(s, this);
        }
    }
}
