package com.lorsalix.emerald.message;

/**
 * Base of the EmeraldTwoWayChannel implementations; a channel describes itself by channel_string.
 */
public abstract class EmeraldChannel implements EmeraldTwoWayChannel {

    /**
     * A channel; subclasses hold the connection.
     */
    public EmeraldChannel() {
    }

    /**
     * Returns a short description of the connection, for logs.
     */
    public abstract String channel_string();

    public String toString() {
        return channel_string();
    }
}
