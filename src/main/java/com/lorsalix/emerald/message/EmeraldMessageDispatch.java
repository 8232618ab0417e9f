package com.lorsalix.emerald.message;

/**
 * Handler of the messages an EmeraldInterface receives (see EmeraldInterface.addHandler).
 */
public interface EmeraldMessageDispatch {

    /**
     * Called once per received message, in the receiving transport's thread.
     * @param message the received message, its "source" attribute set
     * @param source the transport that received it
     */
    void dispatch_message(EmeraldMessage message, EmeraldMessageSource source);
}
