package com.lorsalix.emerald.message;

/**
 * Where a received message came from: the transport that received it. Set as the message's
 * "source" attribute before dispatch.
 */
public interface EmeraldMessageSource {

    /**
     * Returns the name of the source.
     */
    String get_name();

    /**
     * Returns the owner of the source; owners chain up to the EmeraldInterface.
     */
    EmeraldTransportOwner get_owner();
}
