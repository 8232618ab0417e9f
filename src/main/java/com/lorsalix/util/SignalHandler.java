package com.lorsalix.util;

/**
 * Receives signals from a {@link Signaler}.
 */
public interface SignalHandler {

    /**
     * Handles one signal.
     *
     * @param signal   the signal, a trimmed String
     * @param source   the {@link SignalerSource} it came from, or the source
     *                 given to {@link Signaler#DispatchSignal}
     * @param pattern  the key or regex this handler was registered with
     * @param signaler the signaler dispatching it
     */
    void handleSignal(Object signal, Object source, String pattern, Signaler signaler);
}
