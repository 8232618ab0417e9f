package com.lorsalix.emerald.message;

import java.io.IOException;
import java.io.InputStream;

/**
 * A codec: writes messages to bytes and reads them back from a stream. Instances are shared
 * between threads (see EmeraldCodecs) and keep no state.
 */
public interface EmeraldEncoder {

    /**
     * Returns the encoded message; it reads back as one message with decode.
     * @throws EmeraldException when the message cannot be encoded (bad id, sequence number, field
     *     type or value)
     */
    byte[] encodeMessage(EmeraldMessage message) throws EmeraldException;

    /**
     * Reads the next message from a stream of encoded messages. The message's encoded field holds
     * the bytes it was read from.
     * @return the message, or null at the end of the stream before a new message
     * @throws EmeraldException on bytes that are not a message, or a stream ending inside one
     * @throws IOException when reading fails
     */
    EmeraldMessage decode(InputStream in) throws EmeraldException, IOException;
}
