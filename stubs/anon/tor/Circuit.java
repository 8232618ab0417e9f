// Stand-in for the anon.tor.Circuit class of the outside anon (JAP/Tor) library. Its channels
// are plain TCP connections straight to the destination: the stand-in for the Tor network.
package anon.tor;

import anon.AnonChannel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.List;
import java.util.Vector;

import logging.LogHolder;
import logging.LogLevel;

/**
 * A circuit through the Tor network, on which channels to destinations are opened.
 */
public class Circuit {

    /** Type bits of the library log messages (NET). */
    private static final int LOG_TYPE = 2;

    /** Output block size: the data in one Tor relay cell. */
    private static final int BLOCK_SIZE = 498;

    private final Tor tor;
    private final Vector channels = new Vector();

    Circuit(Tor tor) {
        this.tor = tor;
    }

    /** Opens a channel to host:port through this circuit. */
    public AnonChannel createChannel(String host, int port) throws IOException {
        SocketChannel channel = new SocketChannel(new Socket(host, port));
        synchronized (this) {
            channels.add(channel);
        }
        LogHolder.log(LogLevel.DEBUG, LOG_TYPE, "Channel opened: " + channel);
        return channel;
    }

    /** Returns the onion routers of this circuit: none, as it connects straight. */
    public List getOnionRouters() {
        return new Vector();
    }

    /** Closes the circuit and its channels. */
    public void close() {
        Object[] open;
        synchronized (this) {
            open = channels.toArray();
            channels.clear();
        }
        for (int i = 0; i < open.length; ++i) {
            ((SocketChannel) open[i]).close();
        }
        tor.removeCircuit(this);
    }

    /** A channel over a TCP socket. */
    static class SocketChannel implements AnonChannel {

        private final Socket socket;

        SocketChannel(Socket socket) {
            this.socket = socket;
        }

        public InputStream getInputStream() throws IOException {
            return socket.getInputStream();
        }

        public OutputStream getOutputStream() throws IOException {
            return socket.getOutputStream();
        }

        public int getOutputBlockSize() {
            return BLOCK_SIZE;
        }

        public void close() {
            try {
                socket.close();
            }
            catch (IOException e) {
                LogHolder.log(LogLevel.ERR, LOG_TYPE, "Channel close: " + e);
            }
        }

        public String toString() {
            return "AnonChannel(" + socket.getInetAddress().getHostAddress() + ":" + socket.getPort() + ")";
        }
    }
}
