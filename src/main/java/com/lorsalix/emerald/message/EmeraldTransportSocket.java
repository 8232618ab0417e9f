package com.lorsalix.emerald.message;

import com.lorsalix.util.Utilities;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A TCP stream transport. As a client (host, port) its ConnectionMonitor connects, and connects
 * again after a loss, so a peer that starts later is still reached; messages sent meanwhile are
 * queued. As a connection accepted by an EmeraldTransportServer it carries that one socket and
 * shuts down when it ends. An optional socket wrapper (e.g. EmeraldSSLWrapper) wraps each socket.
 */
public class EmeraldTransportSocket extends EmeraldTransportSocketBase {

    /** Timeout of one connection attempt, ms. */
    public static final int ConnectTimeout = 30000;
    /** Factory method of socket wrappers: Socket wrapSocket(Socket, boolean client_mode). */
    public static final String WrapperFactoryName = "wrapSocket";
    /** Parameter types of the wrapper factory method. */
    public static final Class[] WrapperClassParameters = {Socket.class, boolean.class};

    protected String host;
    protected int port;
    protected ObjectMaker socket_wrapper;
    protected SocketMonitor monitor;

    /**
     * A client connecting to host:port once activated.
     * @param wrapper socket wrapper spec (an EmeraldParsing alias spec), or null
     */
    public EmeraldTransportSocket(String host, int port, String wrapper) throws EmeraldException {
        super(null);
        this.host = host;
        this.port = port;
        can_send = true;
        can_receive = true;
        set_name("EmeraldSocket(" + host + "," + port + ")");
        monitor = new SocketMonitor(this);
        set_socket_wrapper(wrapper);
    }

    /**
     * A connection on a socket accepted (and already wrapped) by a server.
     */
    public EmeraldTransportSocket(Socket accepted, EmeraldTransportOwner owner, String codecSelect)
        throws Exception
    {
        super(codecSelect);
        can_send = true;
        can_receive = true;
        set_name("EmeraldConnection(" + Utilities.SockAddrString(accepted) + ")");
        set_owner(owner);
        set_socket(accepted);
    }

    /**
     * Sets the socket wrapper from its spec; null for none.
     */
    public synchronized void set_socket_wrapper(String wrapper) throws EmeraldException {
        socket_wrapper = get_object_maker(wrapper, Socket.class, WrapperClassParameters,
                                          WrapperFactoryName, true);
    }

    /**
     * Sets "socket_wrapper", a monitor key ("retry_interval", "priority"), else a base key.
     */
    public void set_param(String key, Object value) throws EmeraldException {
        if (key.equalsIgnoreCase("socket_wrapper")) {
            set_socket_wrapper((value == null) ? null : value.toString());
        } else if ((monitor == null) || !monitor.set_param(key, value)) {
            super.set_param(key, value);
        }
    }

    /**
     * Returns the socket wrapped through a socket wrapper maker, or the socket itself without one.
     * When wrapping fails the socket is left to the caller to close.
     * @param client_mode true for the connecting side
     * @param no_socket_text message of the exception when the wrapper gives no socket
     */
    static Socket Wrap(ObjectMaker wrapper, Socket socket, boolean client_mode, String no_socket_text)
        throws Exception
    {
        if (wrapper == null) {
            return socket;
        }
        Socket ret_val = (Socket) wrapper.newInstance(new Object[] {socket, Boolean.valueOf(client_mode)});
        if (ret_val == null) {
            throw new EmeraldException(no_socket_text);
        }
        return ret_val;
    }

    /**
     * Returns the client's monitor, null for an accepted connection.
     */
    public EmeraldConnectionMonitor get_monitor() {
        return monitor;
    }

    /**
     * True for a client of host:port (host ignoring case).
     */
    public boolean matches(String host, int port) {
        return (monitor != null) && (this.port == port) && (this.host != null)
            && this.host.equalsIgnoreCase(host);
    }

    /**
     * Makes the socket the transport's connection.
     */
    protected void set_socket(Socket socket) throws Exception {
        EmeraldTwoWayChannel ch = add_wrappers(new SocketChannel(socket));
        setOutStream(ch.getOutputStream());
        setInStream(ch.getInputStream());
    }

    /**
     * Connects once to host:port, wrapping the socket if a wrapper is set.
     */
    protected void connect() throws Exception {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), ConnectTimeout);
            socket = Wrap(socket_wrapper, socket, true, "Socket wrapper gave no socket for " + name);
            if (!is_active()) {
                socket.close();
                return;
            }
            set_socket(socket);
        } catch (Exception e) {
            Utilities.CloseSocket(socket);
            if (!is_active()) {
                // Shut down while connecting (e.g. right after the queue was written): no failure.
                return;
            }
            throw e;
        }
        logSignificant("Connected " + name);
    }

    /**
     * Monitor connecting the client while it is not connected.
     */
    protected static class SocketMonitor extends ConnectionMonitor {
        private final EmeraldTransportSocket socket_transport;

        protected SocketMonitor(EmeraldTransportSocket transport) {
            super(transport);
            socket_transport = transport;
        }

        public boolean monitor_is_connected() {
            synchronized (socket_transport) {
                return socket_transport.out_stream != null;
            }
        }

        public void monitor_connect() throws Exception {
            socket_transport.connect();
        }
    }

    /**
     * A channel over a socket.
     */
    public static class SocketChannel extends EmeraldChannel {
        protected Socket socket;

        public SocketChannel(Socket socket) {
            this.socket = socket;
        }

        public InputStream getInputStream() throws Exception {
            return socket.getInputStream();
        }

        public OutputStream getOutputStream() throws Exception {
            return socket.getOutputStream();
        }

        public void close() {
            Utilities.CloseSocket(socket);
        }

        public String channel_string() {
            return Utilities.SockAddrString(socket);
        }
    }
}
