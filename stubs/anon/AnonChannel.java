// Stand-in for the anon.AnonChannel interface of the outside anon (JAP/Tor) library.
package anon;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A two-way byte channel through the anonymity network.
 */
public interface AnonChannel {

    /** Returns the stream of bytes received. */
    InputStream getInputStream() throws IOException;

    /** Returns the stream for bytes to send. */
    OutputStream getOutputStream() throws IOException;

    /** Returns the size of one block of output, always greater than 0. */
    int getOutputBlockSize();

    /** Closes the channel. */
    void close();
}
