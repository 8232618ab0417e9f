package com.lorsalix.emerald.message;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A connection with an input and an output stream, as a stream transport uses it.
 */
public interface EmeraldTwoWayChannel {

    /**
     * Returns the stream that reads from the peer.
     */
    InputStream getInputStream() throws Exception;

    /**
     * Returns the stream that writes to the peer.
     */
    OutputStream getOutputStream() throws Exception;

    /**
     * Closes the connection; closing twice does no harm.
     */
    void close();
}
