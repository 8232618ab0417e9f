package com.lorsalix.emerald.message;

import com.lorsalix.util.LoggerThread;
import com.lorsalix.util.Utilities;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

/**
 * A TCP listener. Each accepted connection becomes an EmeraldTransportSocket owned by this server;
 * messages sent go to every open connection, messages received pass up to the server's owner.
 * With quit_after N the server stops listening after N connections, and it ends (is no longer
 * active) once those have closed. A socket maker (e.g. EmeraldSSLWrapper) may create the server
 * socket, and a socket wrapper may wrap each accepted socket.
 */
public class EmeraldTransportServer extends EmeraldTransport implements EmeraldTransportOwner {

    /** Factory method of socket makers: ServerSocket createServerSocket(int port, InetAddress). */
    public static final String MakerFactoryName = "createServerSocket";
    /** Parameter types of the socket maker factory method. */
    public static final Class[] MakerClassParameters = {int.class, InetAddress.class};

    protected int port;
    protected String host;
    protected int quit_after = 0;
    protected int num_accepted = 0;
    protected String codec_name = null;
    protected ObjectMaker socket_maker;
    protected ObjectMaker socket_wrapper;
    protected ServerSocket server_socket;
    /** Accepted connections still open. */
    protected Vector connections = new Vector();

    /**
     * @param port the port to listen on
     * @param host the address to bind, null for all
     */
    public EmeraldTransportServer(int port, String host) {
        this.port = port;
        this.host = host;
        can_send = true;
        can_receive = true;
        set_name("EmeraldServer(" + ((host == null) ? "*" : host) + "," + port + ")");
    }

    /**
     * Sets the number of connections after which the server stops listening; 0 for no limit.
     */
    public synchronized void set_quit_after(int quit_after) {
        this.quit_after = quit_after;
    }

    /**
     * Sets the maker of the server socket from its spec (an EmeraldParsing alias spec naming a class
     * with createServerSocket(int, InetAddress)); null for a plain ServerSocket.
     */
    public synchronized void set_socket_maker(String spec) throws EmeraldException {
        socket_maker = get_object_maker(spec, ServerSocket.class, MakerClassParameters,
                                        MakerFactoryName, true);
    }

    /**
     * Sets the wrapper of accepted sockets from its spec (an EmeraldParsing alias spec naming a
     * class with wrapSocket(Socket, boolean)); null for none.
     */
    public synchronized void set_socket_wrapper(String spec) throws EmeraldException {
        socket_wrapper = get_object_maker(spec, Socket.class,
                                          EmeraldTransportSocket.WrapperClassParameters,
                                          EmeraldTransportSocket.WrapperFactoryName, true);
    }

    /**
     * Sets "quit_after", "socket_factory", "socket_wrapper", "codec" (of the connections), else a
     * base key.
     */
    public void set_param(String key, Object value) throws EmeraldException {
        String text = (value == null) ? null : value.toString();
        if (key.equalsIgnoreCase("quit_after")) {
            set_quit_after((int) get_long_value(value, quit_after, key));
        } else if (key.equalsIgnoreCase("socket_factory")) {
            set_socket_maker(text);
        } else if (key.equalsIgnoreCase("socket_wrapper")) {
            set_socket_wrapper(text);
        } else if (key.equalsIgnoreCase("codec")) {
            EmeraldCodecs.GetEncoder(text);
            codec_name = text;
        } else {
            super.set_param(key, value);
        }
    }

    /**
     * Binds the server socket and starts accepting; a bind failure is logged and shuts the server
     * down.
     */
    public void activate() {
        super.activate();
        try {
            InetAddress addr = (host == null) ? null : InetAddress.getByName(host);
            ServerSocket ss;
            if (socket_maker != null) {
                ss = (ServerSocket) socket_maker.newInstance(
                    new Object[] {Integer.valueOf(port), addr});
            } else {
                ss = new ServerSocket(port, 50, addr);
            }
            synchronized (this) {
                server_socket = ss;
            }
        } catch (Exception e) {
            logError("Cannot listen on " + name + ": " + e);
            shutdown();
            return;
        }
        Thread acceptor = new LoggerThread(new Runnable() {
            public void run() {
                accept_loop();
            }
        }, next_thread("Accept"));
        acceptor.setDaemon(true);
        acceptor.start();
        logInformative("Listening " + name);
    }

    /**
     * Accepts connections until shut down or quit_after is reached.
     */
    protected void accept_loop() {
        ServerSocket ss;
        while ((ss = listening()) != null) {
            Socket socket = null;
            try {
                socket = ss.accept();
                socket = EmeraldTransportSocket.Wrap(socket_wrapper, socket, false,
                                                     "Socket wrapper gave no socket");
                EmeraldTransportSocket conn = new EmeraldTransportSocket(socket, this, codec_name);
                synchronized (this) {
                    connections.add(conn);
                    num_accepted++;
                    if ((quit_after > 0) && (num_accepted >= quit_after)) {
                        logInformative("Quit after " + num_accepted + " connections on " + name);
                        close_server_socket();
                    }
                }
                logSignificant("Accepted " + conn.get_name() + " on " + name);
            } catch (Exception e) {
                Utilities.CloseSocket(socket);
                if (listening() != null) {
                    logWarning("Accept failed on " + name + ": " + e);
                }
            }
        }
    }

    /**
     * Returns the server socket while listening, else null.
     */
    protected synchronized ServerSocket listening() {
        return super.is_active() ? server_socket : null;
    }

    protected synchronized void close_server_socket() {
        if (server_socket != null) {
            try {
                server_socket.close();
            } catch (Exception e) {
                logTrivial(e);
            }
            server_socket = null;
        }
    }

    /**
     * Returns the open connections, dropping those that have ended.
     */
    protected synchronized EmeraldTransport[] open_connections() {
        for (int i = connections.size() - 1; i >= 0; i--) {
            if (!((EmeraldTransport) connections.get(i)).is_active()) {
                connections.remove(i);
            }
        }
        return (EmeraldTransport[]) connections.toArray(new EmeraldTransport[0]);
    }

    /**
     * True while listening or while a connection is open, until shut down.
     */
    public boolean is_active() {
        EmeraldTransport[] open = open_connections();
        return (listening() != null) || (super.is_active() && (open.length > 0));
    }

    /**
     * Sends the message on every open connection.
     * @return true if a connection took it
     */
    public boolean send_message(EmeraldMessage message) {
        EmeraldTransport[] open = open_connections();
        boolean sent = false;
        for (int i = 0; i < open.length; i++) {
            sent |= open[i].send_message(message);
        }
        if (sent) {
            synchronized (this) {
                num_sent++;
            }
        }
        return sent;
    }

    /**
     * Flushes every open connection within the timeout.
     */
    public boolean flush(long timeout) {
        return FlushAll(open_connections(), timeout);
    }

    /**
     * Passes a message received on a connection up to the server's owner.
     */
    public void deliver_message(EmeraldMessage message, EmeraldMessageSource source) {
        deliver(message, source);
    }

    /**
     * Stops listening and shuts every connection down.
     */
    public void shutdown() {
        super.shutdown();
        close_server_socket();
        EmeraldTransport[] open = open_connections();
        for (int i = 0; i < open.length; i++) {
            open[i].shutdown();
        }
    }

    /**
     * Adds the items "connections" (open, Integer) and "accepted" (Integer) to the base items.
     */
    public Object transport_status(String item) {
        if ("connections".equals(item)) {
            return Integer.valueOf(open_connections().length);
        } else if ("accepted".equals(item)) {
            synchronized (this) {
                return Integer.valueOf(num_accepted);
            }
        }
        return super.transport_status(item);
    }
}
