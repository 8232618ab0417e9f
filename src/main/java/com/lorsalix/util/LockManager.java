package com.lorsalix.util;

/**
 * A lock, re-entrant per thread, guarding an owner object. A thread that
 * holds it may lock again; it is free once every lock has been unlocked.
 */
public class LockManager {

    private final Object owner;
    private Thread holder = null;
    private int count = 0;

    /** Constructs an unlocked lock for the given owner (kept for messages). */
    public LockManager(Object owner) {
        this.owner = owner;
    }

    /**
     * Takes the lock, waiting at most <code>timeoutMs</code> for another
     * thread to release it (0 or less: no wait).
     *
     * @return true when the calling thread now holds the lock
     */
    public synchronized boolean lock(long timeoutMs) {
        Thread me = Thread.currentThread();
        long end = System.currentTimeMillis() + timeoutMs;
        while ((holder != null) && (holder != me)) {
            long left = end - System.currentTimeMillis();
            if (left <= 0L) {
                return false;
            }
            try {
                wait(left);
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        holder = me;
        ++count;
        return true;
    }

    /**
     * Releases one lock of the calling thread; does nothing when it holds
     * none.
     */
    public synchronized void unlock() {
        if (holder != Thread.currentThread()) {
            return;
        }
        if (--count <= 0) {
            count = 0;
            holder = null;
            notifyAll();
        }
    }

    /** The thread holding the lock, or null. */
    public synchronized Thread lockedBy() {
        return holder;
    }

    /** The owner and the holder, for logs. */
    public String toString() {
        return "LockManager(" + owner + ", holder=" + lockedBy() + ")";
    }
}
