package com.lorsalix.emerald.message;

import com.lorsalix.util.Logger;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A named set of transports through which EmeraldMessages are sent and received. The name is
 * registered for FindInterface until shutdown. Received messages get their "source" attribute
 * and go to every handler's dispatch_message. An interface has its own template registry, filled
 * by load_spec_set; with set_spec_only(true) only messages matching a template there are sent or
 * received. References (addReference/delReference) tell users sharing the interface when the last
 * one is gone.
 */
public class EmeraldInterface extends Logger implements EmeraldTransportOwner {

    /** Attribute of a received message holding its EmeraldMessageSource. */
    public static final String SourceAttribute = "source";
    /** Default wait in ms for output to be flushed on shutdown(). */
    public static final long DefaultShutdownTimeout = 30000;

    /** Interfaces by name. */
    protected static final Hashtable Interfaces = new Hashtable();

    static {
        EmeraldParsing.AddClassNameAlias("SSL", EmeraldSSLWrapper.class);
    }

    protected String name;
    protected EmeraldTemplateRegistry registry = new EmeraldTemplateRegistry();
    protected Vector transports = new Vector();
    protected Vector handlers = new Vector();
    protected Vector references = new Vector();
    protected boolean keep_buffer = false;
    protected boolean spec_only = false;
    protected long shutdown_timeout = DefaultShutdownTimeout;
    protected boolean shutdown_clear = false;

    /**
     * Creates the interface and registers it under its name, replacing any interface of that name.
     */
    public EmeraldInterface(String name) {
        this.name = name;
        synchronized (Interfaces) {
            if (Interfaces.put(name, this) != null) {
                logWarning("Interface " + name + " replaced.");
            }
        }
    }

    /**
     * Returns the interface registered under name, or null.
     */
    public static EmeraldInterface FindInterface(String name) {
        return (name == null) ? null : (EmeraldInterface) Interfaces.get(name);
    }

    /**
     * Returns the interface's name.
     */
    public String get_name() {
        return name;
    }

    /**
     * Returns null: the interface is the top of the owner chain.
     */
    public EmeraldTransportOwner get_owner() {
        return null;
    }

    /**
     * Returns this interface's template registry.
     */
    public EmeraldTemplateRegistry get_registry() {
        return registry;
    }

    /**
     * Adds a reference by a user of the interface.
     */
    public synchronized void addReference(Object who) {
        references.add(who);
    }

    /**
     * Removes a reference.
     * @return true when no reference remains, so the caller should shut the interface down
     */
    public synchronized boolean delReference(Object who) {
        references.remove(who);
        return references.isEmpty();
    }

    /**
     * Sets the wait in ms for output to be flushed on shutdown().
     */
    public synchronized void set_shutdown_timeout(long timeout) {
        shutdown_timeout = timeout;
    }

    /**
     * Sets whether shutdown() also removes the transports from the interface.
     */
    public synchronized void set_shutdown_clear(boolean clear) {
        shutdown_clear = clear;
    }

    /**
     * Loads a message specification resource into this interface's registry.
     * @return the number of specifications loaded
     */
    public int load_spec_set(String resource) {
        try {
            EmeraldMessageSpecifierCollection specs = new EmeraldMessageSpecifierCollection();
            int n = specs.parse_resource(resource);
            specs.register_templates(registry);
            return n;
        } catch (Exception e) {
            logError("Cannot load specifications " + resource + ": " + e);
            return 0;
        }
    }

    /**
     * Sets whether only messages matching a template of the registry are sent and received.
     */
    public synchronized void set_spec_only(boolean spec_only) {
        this.spec_only = spec_only;
    }

    /**
     * Sets whether received messages keep their encoded bytes.
     */
    public synchronized void setKeepBuffer(boolean keep) {
        keep_buffer = keep;
    }

    /**
     * Adds a handler of received messages.
     */
    public void addHandler(EmeraldMessageDispatch handler) {
        handlers.add(handler);
    }

    /**
     * True when the message matches a template, or when specifications are not enforced.
     */
    protected boolean spec_allows(EmeraldMessage message) {
        synchronized (this) {
            if (!spec_only) {
                return true;
            }
        }
        return registry.findTemplate(message.messageID, message.numFields()) != null;
    }

    /**
     * Sends the message on every active sending transport.
     * @return the number of transports that took it
     */
    public int sendMessage(EmeraldMessage message) {
        if (!spec_allows(message)) {
            logWarning("Not sent, no specification: " + message);
            return 0;
        }
        EmeraldTransport[] list = transport_list();
        int n = 0;
        for (int i = 0; i < list.length; i++) {
            if (list[i].can_send && list[i].is_active() && list[i].send_message(message)) {
                n++;
            }
        }
        return n;
    }

    /**
     * Sets the message's source attribute and passes it to every handler.
     */
    public void deliver_message(EmeraldMessage message, EmeraldMessageSource source) {
        if (!spec_allows(message)) {
            logWarning("Dropped, no specification: " + message + " from " + source.get_name());
            return;
        }
        synchronized (this) {
            if (!keep_buffer) {
                message.encoded = null;
            }
        }
        message.setAttribute(SourceAttribute, source);
        Object[] list = handlers.toArray();
        for (int i = 0; i < list.length; i++) {
            try {
                ((EmeraldMessageDispatch) list[i]).dispatch_message(message, source);
            } catch (Throwable t) {
                logError("Handler failed on " + message + ": " + t);
                logError(t);
            }
        }
    }

    protected EmeraldTransport[] transport_list() {
        return (EmeraldTransport[]) transports.toArray(new EmeraldTransport[0]);
    }

    /**
     * Returns the number of transports.
     */
    public int numTransports() {
        return transports.size();
    }

    /**
     * Returns the number of active receiving transports; input has ended when it is 0.
     */
    public int numInputTransports() {
        EmeraldTransport[] list = transport_list();
        int n = 0;
        for (int i = 0; i < list.length; i++) {
            if (list[i].can_receive && list[i].is_active()) {
                n++;
            }
        }
        return n;
    }

    /**
     * Returns transport i, or null when there is none.
     */
    public EmeraldTransport getTransport(int i) {
        EmeraldTransport[] list = transport_list();
        return ((i >= 0) && (i < list.length)) ? list[i] : null;
    }

    /**
     * Waits up to timeout ms in all until every transport has written its queued messages.
     * @return true when all are flushed
     */
    public boolean flush(long timeout) {
        boolean done = EmeraldTransport.FlushAll(transport_list(), timeout);
        if (!done) {
            logWarning("Flush timed out on " + name);
        }
        return done;
    }

    /**
     * Shuts down with the interface's shutdown timeout and clear setting.
     */
    public void shutdown() {
        long timeout;
        boolean clear;
        synchronized (this) {
            timeout = shutdown_timeout;
            clear = shutdown_clear;
        }
        shutdown(timeout, clear);
    }

    /**
     * Flushes within timeout ms, shuts every transport down and unregisters the name.
     * @param clear true to also remove the transports
     */
    public void shutdown(long timeout, boolean clear) {
        if (timeout > 0) {
            flush(timeout);
        }
        EmeraldTransport[] list = transport_list();
        for (int i = 0; i < list.length; i++) {
            list[i].shutdown();
        }
        if (clear) {
            transports.removeAll(Arrays.asList(list));
        }
        synchronized (Interfaces) {
            if (Interfaces.get(name) == this) {
                Interfaces.remove(name);
            }
        }
        logInformative("Interface " + name + " shut down.");
    }

    /**
     * Adds a transport owned by this interface, not activated.
     */
    protected EmeraldTransport add(EmeraldTransport transport) {
        transport.set_owner(this);
        transports.add(transport);
        return transport;
    }

    /**
     * Adds and activates a transport from an EmeraldParsing spec such as
     * "Anon(host=127.0.0.1 port=9000)": the alias class is built with its (EmeraldParsing)
     * constructor.
     */
    public EmeraldTransport addTransport(String spec) throws Exception {
        Object made = EmeraldParsing.parse(spec).newInstance();
        if (!(made instanceof EmeraldTransport)) {
            throw new EmeraldException("Not a transport: " + spec);
        }
        EmeraldTransport transport = add((EmeraldTransport) made);
        transport.activate();
        return transport;
    }

    /**
     * Adds and opens an output file.
     * @param append true to append to an existing file
     */
    public EmeraldTransport addOutputFile(String file_name, boolean append) throws EmeraldException {
        EmeraldTransport transport = add(new EmeraldTransportFile(file_name, false, append, null));
        transport.activate();
        return transport;
    }

    /**
     * Adds an input file and starts reading it.
     * @param live true to follow the file for new messages until shutdown
     */
    public EmeraldTransport addInputFile(String file_name, boolean live) throws EmeraldException {
        EmeraldTransport transport = add(new EmeraldTransportFile(file_name, true, live, null));
        transport.activate();
        return transport;
    }

    /**
     * Adds a listener on port (host null for all addresses); the caller sets it up and activates it.
     */
    public EmeraldTransportServer addListener(int port, String host) {
        return (EmeraldTransportServer) add(new EmeraldTransportServer(port, host));
    }

    /**
     * Adds a reconnecting client of host:port with an optional socket wrapper spec; the caller
     * activates it.
     */
    public EmeraldTransportSocket addConnectionFactory(String host, int port, String wrapper)
        throws EmeraldException
    {
        return (EmeraldTransportSocket) add(new EmeraldTransportSocket(host, port, wrapper));
    }

    public String toString() {
        return "EmeraldInterface(" + name + ")";
    }
}
