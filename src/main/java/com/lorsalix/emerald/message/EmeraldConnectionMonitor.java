package com.lorsalix.emerald.message;

/**
 * Keeps a transport connected: while active, it connects again whenever the connection is lost.
 * See EmeraldTransport.ConnectionMonitor.
 */
public interface EmeraldConnectionMonitor {

    /**
     * Starts monitoring.
     */
    void start();

    /**
     * Stops monitoring; no further connection is attempted.
     */
    void stop();

    /**
     * True from start until stop.
     */
    boolean monitor_active();

    /**
     * True while the monitored transport is connected.
     */
    boolean monitor_is_connected();
}
