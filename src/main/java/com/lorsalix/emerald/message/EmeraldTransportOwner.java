package com.lorsalix.emerald.message;

/**
 * Owner of EmeraldTransports: an EmeraldInterface, or a transport owning others (a server owns the
 * connections it accepts). Owners chain up to the interface.
 */
public interface EmeraldTransportOwner {

    /**
     * Returns the owner of this owner, or null at the top of the chain (the interface).
     */
    EmeraldTransportOwner get_owner();

    /**
     * Takes a message received by an owned transport and passes it up to the interface's handlers.
     * @param message the received message
     * @param source the transport that received it
     */
    void deliver_message(EmeraldMessage message, EmeraldMessageSource source);
}
