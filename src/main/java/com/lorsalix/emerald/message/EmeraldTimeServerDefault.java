package com.lorsalix.emerald.message;

/**
 * The clock of the Emerald layer: time stamps and transports read the time here.
 */
public class EmeraldTimeServerDefault {

    /** The shared time server. */
    public static final EmeraldTimeServerDefault Instance = new EmeraldTimeServerDefault();

    /**
     * Returns the current time in ms since 1970-01-01 UTC (the system clock).
     */
    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
