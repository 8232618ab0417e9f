package com.lorsalix.mps;

import com.lorsalix.util.LocalizedText;
import com.lorsalix.util.Logger;
import com.lorsalix.util.Utilities;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Vector;

import org.w3c.dom.Node;

/**
 * The <code>MPSInputModuleServer</code> class provides an implementation of a multiple stream input
 * module that listens for connections made to a configured TCP port.  Each connection spawns its own
 * thread that runs and reads via an MPSInputModuleStream buffer.  The "data" exchanged with the
 * connected socket is read via the standard <code>InputStream</code> API offered by that socket.
 * There is no fixed connection or input protocol beyond those "reads".
 *
 * @see MPSModule MPSInputModuleStream
**/

public class MPSInputModuleServer
    extends MPSInputModuleStream {

    public static final String version_string =
        "$Id: MPSInputModuleServer.java,v 1.12 2008/12/19 22:25:43 jdoe Exp $";


    // Constants, etc.

    public static final String StreamNamePrefix =
    LocalizedText.Get("StreamNamePrefix","Listen")+" ";

    public static final String active_limit_XMLTag = "Active_Limit";
    public static final int active_limit_default = 0;
    public static final int active_limit_min = 0;
    public static final String active_limit_text =
    "The maximum number of concurrent connections to allow.  Zero allows " +
    "any number of concurrent connections.  Optional.";

    public static final String timeout_XMLTag = "Timeout";
    public static final int timeout_min = 0;
    /**
     * At most 300000 ms, five minutes between shutdown checks.
     */
    public static final int timeout_max = 300000;
    public static final String timeout_text =
    "The timeout (milliseconds) waiting for an accept call to return a socket.  This "+
    "determines how frequently a check is made for the shutdown condition on the input module.  "+
    "Optional, default is to use Wait_Interval.";

    public static final String total_limit_XMLTag = "Total_Limit";
    public static final int total_limit_default = 0;
    public static final int total_limit_min = 0;
    public static final String total_limit_text =
    "The total number of connections (over time) to allow.  Zero allows " +
    "any number of connections.  Optional.";


    // Config element definitions.

    public static final String host_XMLTag = "Listen_Host";
    public static final String host_text =
    "The server host IP name/address to listen on.  Optional.";

    public static final String port_XMLTag = "Listen_Port";
    public static final int port_min = 1;
    public static final int port_max = 65535;
    public static final String port_text =
    "The server TCP port number to listen on.  Required.";

    public static final String reuse_addr_XMLTag = "Reuse_Addr";
    public static final boolean reuse_addr_default = true;
    public static final String reuse_addr_text =
    "The re-use address (SO_REUSEADDR socket) option.  Optional, default is true.";




    // Config elements.

    /**
     * For use in limiting the number of concurrent connections
     * to an input module's bound server port.  An integer value of
     * zero implies no limit.  Connections beyond the limit are accepted
     * from the queue and immediately closed, with a warning logged.
    **/
    public int active_limit = active_limit_default;

    /**
     * Server host to bind/listen on.
    **/
    public InetAddress host = null;

    /**
     * Server port to expect connections on.
    **/
    public int port = -1;

    /**
     * Server socket reuse address value.
    **/
    public boolean reuse_addr = reuse_addr_default;

    /**
     * Socket timeout to await accept on the server socket.  A negative
     * value means wait_interval is used.
    **/
    public int timeout = -1;

    /**
     * For use in limiting the total number of connections
     * to an input module's bound server port.  An integer value of
     * zero implies no limit.  Once the limit is reached the listener
     * is closed and the module terminates when no connections remain.
    **/
    public int total_limit = total_limit_default;



    // Runtime data.

    protected static final String active_limit_reached_text =
    LocalizedText.Get("active_limit_reached_text","Active limit reached")+": ";

    protected static final String on_text =
    " "+LocalizedText.Get("on_text","on")+" ";

    protected static final String closed_text =
    " "+LocalizedText.Get("closed_text","connection closed")+": ";

    protected static final String attempted_text =
    LocalizedText.Get("attempted_text","connections attempted")+": ";

    protected static final String handled_text =
    LocalizedText.Get("handled_text","connections handled")+": ";

    protected int attempt_count = 0;

    protected int connect_count = 0;

    /**
     * Server socket used in the accept operation.
    **/
    protected ServerSocket listener = null;

    /**
     * List of currently connected sockets.
    **/
    protected Vector sockets = new Vector();

    // Constructors.

    public MPSInputModuleServer() {
        super();
        // The default bind host is set before processInitNode, so a configured host can take its
        // place.
        host = GetLocalAddr();
    }

    public MPSInputModuleServer(Node init_node)
    throws Exception {
        this();
        processInitNode(init_node);
    }


    // Operational methods.

    public synchronized boolean isGood() {
        // port starts at -1, so the module is not good until a Listen_Port of at least 1 is
        // configured.
        return super.isGood() && port > 0;
    }

    protected void read_input()
    throws Exception {
        ServerSocket ss = getServerSocket();
        // No listener, because the bind failed or the total limit was passed: pause instead of
        // spinning, and let the read loop call again.
        if(ss == null) {
            waitSome();
            return;
        }
        Socket s = accept(ss);
        // A null socket means accept timed out or failed, and nothing is counted.
        if(s != null) {
            attempt_count += 1;
            // Checked against the live connection count. With Active_Limit 2 and two open
            // connections, a third is accepted and closed at once; it counts as an attempt but not
            // as a connection.
            if(active_limit > 0 && sockets.size() >= active_limit) {
                Logger.LogWarning(active_limit_reached_text+active_limit+on_text+stream_name+closed_text+SockAddrString(s));
                CloseSocket(s);
            } else {
                Connection c = null;
                try {
                    c = new Connection(s);
                    Thread t = new Thread(c,c.stream_name);
                    t.setPriority(thread_priority);
                    // Recorded before the thread starts, so a connection that ends at once finds
                    // itself to remove; if construction or start throws, it is taken out again,
                    // the socket is closed and nothing is counted.
                    sockets.add(c);
                    t.start();
                    connect_count += 1;
                } catch (Throwable t) {
                    sockets.remove(c);
                    Logger.LogError(t);
                    CloseSocket(s);
                }
            }
        }
        return;
    }

    protected Socket accept(ServerSocket ss) {
        Socket retVal;
        try {
            retVal = ss.accept();
        } catch (SocketTimeoutException to) {
            retVal = null;
            Logger.LogInformative(to);
        } catch (Throwable t) {
            // Any other accept failure terminates the whole module.
            retVal = null;
            Logger.LogError(t);
            terminate();
        }
        return retVal;
    }

    protected synchronized ServerSocket getServerSocket() {
        // With Total_Limit 5 the listener closes once a fifth connection has been handled.
        if(total_limit > 0 && connect_count >= total_limit) {
            close_listener();
            // The module terminates only once the last connection has gone; until then read_input
            // just waits.
            if(sockets.size() <= 0)
                terminate();
            return null;
        }
        if(listener == null) {
            try {
                InetSocketAddress isa;
                // A negative timeout is replaced by wait_interval once and stays set for any later
                // bind.
                if(timeout < 0)
                    timeout = wait_interval;
                isa = new InetSocketAddress(host,port);
                listener = new ServerSocket();
                // Socket options are set before bind; the reuse-address option has no defined
                // effect once the socket is bound.
                listener.setReuseAddress(reuse_addr);
                listener.setSoTimeout(timeout);
                listener.bind(isa);
            } catch (SocketException se) {
                Logger.LogWarning(se);
                close_listener();
            } catch (Throwable t) {
                Logger.LogError(t);
                close_listener();
                terminate();
            }
        }
        return listener;
    }

    protected synchronized void close_listener() {
        if(listener != null) {
            try {
                listener.close();
            } catch (Throwable t) {
                Logger.LogError(t);
            }
            // Cleared even if close threw, so the old socket is never handed out again.
            listener = null;
        }
        return;
    }

    protected void close_connections() {
        Vector to_close = null;
        synchronized(this) {
            // The copy is taken under the lock because each Connection removes itself from sockets
            // as its thread ends; the closing runs outside the lock.
            if(sockets.size() > 0)
                to_close = new Vector(sockets);
        }
        if(to_close == null)
            return;
        int i;
        int num = to_close.size();
        for(i=0;i<num;i++) {
            Connection c = (Connection)to_close.get(i);
            c.close();
        }
        return;
    }

    protected void thread_stop(long counter) {
        // Connections are closed first so their reader threads see a null socket and leave their
        // loops.
        close_connections();
        super.thread_stop(counter);
        Logger.LogInformative("\t"+attempted_text+attempt_count);
        Logger.LogInformative("\t"+handled_text+connect_count);
        return;
    }

    protected String thread_status_query() {
        return ",active="+sockets.size()+",attempted="+attempt_count+
            ",connected="+connect_count+super.thread_status_query();
    }

    /**
     * A single accepted connection, read in its own thread.
    **/
    protected class Connection
            extends MPSInputModuleStream.StreamBuffer
            implements Runnable {
        protected Socket socket;

        public Connection(Socket sock)
        throws Exception {
	    super(sock.getInputStream(),StreamNamePrefix+port+
            " <- "+Utilities.SockAddrString(sock));
            socket = sock;
        }

        /**
         * A connection keeps reading only while the server is running and it has not been closed.
         */
        public synchronized boolean can_run() {
            return MPSInputModuleServer.this.running_state() && socket != null;
        }

        protected Object get_source() { return socket; }

        public void run() {
            Logger.LogInformative(started_text+get_stream_id());
            while(can_run()) {
                try {
                    // A true result from read_input ends the connection; close sets socket to
                    // null, which ends the loop.
                    if(read_input())
                        close();
                } catch (Throwable t) {
                    Logger.LogError(t);
                    // A read error stops the whole server module, not just this connection.
                    MPSInputModuleServer.this.terminate();
                }
            }
            // Removed from sockets so the active count and the active limit free this slot.
            sockets.remove(this);
            Logger.LogInformative(terminated_text+get_stream_id());
            close();
        }

        protected synchronized void close() {
            // The null check makes close repeatable; it runs from run, from close_connections and
            // at end of input.
            if(socket != null) {
                super.close();
                Utilities.CloseSocket(socket);
                socket = null;
            }
        }
    }
}
