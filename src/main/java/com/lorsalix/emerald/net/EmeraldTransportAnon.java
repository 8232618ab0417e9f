/*
 * Connects an Emerald message transport to host:port through a Tor anonymous channel. All
 * transports share one Tor object, which is reference counted: connect takes a reference through
 * GetTorRef, and shutdown releases it, shutting Tor down when the count reaches zero. The
 * AnonMonitor's monitor_connect calls connect, which starts a CreateChannelThread. That thread
 * sets the router selector, closes the prior circuit and gets a new one while holding the Tor
 * object's lock, then opens a channel, optionally wraps it and installs its streams through
 * setNewChannel. connect waits for the thread up to connect_timeout and rethrows its failure. A
 * static LogBridge forwards Tor library logging into Logger while any object has registered a
 * level through StartAnonLogging.
 */
package com.lorsalix.emerald.net;

import anon.AnonChannel;
import anon.tor.Circuit;
import anon.tor.Tor;
import anon.tor.TorAnonServerDescription;
import anon.tor.ordescription.ORCircuitSelector;

import com.lorsalix.emerald.message.EmeraldChannel;
import com.lorsalix.emerald.message.EmeraldConnectionMonitor;
import com.lorsalix.emerald.message.EmeraldException;
import com.lorsalix.emerald.message.EmeraldParsing;
import com.lorsalix.emerald.message.EmeraldTransport;
import com.lorsalix.emerald.message.EmeraldTransportSocketBase;
import com.lorsalix.emerald.message.EmeraldTwoWayChannel;
import com.lorsalix.util.Logger;
import com.lorsalix.util.LoggerThread;
import com.lorsalix.util.Utilities;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Vector;

import logging.Log;
import logging.LogHolder;
import logging.LogLevel;

/**
 * Implements an EmeraldTransport connector.
 * The connection is implemented by creating a Tor anonymous
 * proxied channel connection.
 * See {@link EmeraldTransport EmeraldTransport}
 * for more information on the messaging framework.
 */
public class EmeraldTransportAnon extends EmeraldTransportSocketBase {
    /**
     * Besides naming the class, this constant's String object is the lock that guards
     * GlobalTorObject and num_tor_refs in GetTorRef and shutdown.
     */
    public static final String version_string = "$Id: EmeraldTransportAnon.java,v 1.43 2007/03/06 22:56:06 devuser Exp $";

    /**
     * Channel wrapper factory name on channel_wrapper ObjectMaker.
     */
    public static final String WrapperFactoryName = "wrapChannel";
    /**
     * Channel wrapper classes.
     */
    public static final Class[] WrapperClassParameters = {
        AnonChannel.class
    };

    /**
     * Default timeout for Connection failures.
     */
    public static final long DefaultConnectTimeout = 600000;
    /**
     * Used as the selector text when the tor_selector parameter is null. typeToString compares
     * against this exact object to detect that no flag name was appended.
     */
    public static final String Empty = "";
    /**
     * Selector used by connect when no tor_selector has been configured.
     */
    public static final String DefaultSelectorParams = "global=select(flags_required=[Running Stable]) ";

    /**
     * Progress markers stored in CreateChannelThread.where and shown by thread_status;
     * waiting_on_lock compares where to CCT_Created by identity, so where must only be assigned
     * these constants.
     */
    protected static final String CCT_Created = "created";
    protected static final String CCT_gotTorLock = "gotTorLock";
    protected static final String CCT_setSelector = "setSelector";
    protected static final String CCT_closePriorCircuit = "closePriorCircuit";
    protected static final String CCT_createCircuit = "createCircuit";
    protected static final String CCT_createChannel = "createChannel";
    protected static final String CCT_wrapChannel = "wrapChannel";
    protected static final String CCT_setNewChannel = "setNewChannel";
    protected static final String CCT_Terminated = "terminated";
    /**
     * One bridge shared by every transport and monitor, so registrations from all of them combine
     * into a single Tor log level and type mask.
     */
    private static final LogBridge CurLog = new LogBridge();


    /**
     * One registration made through LogBridge.addLogLevel, kept so the matching delLogLevel can
     * find and remove it.
     */
    static public class LogEntry {
        public Object m_what;
        public int    m_level;
        public int    m_type;

        public LogEntry(Object what,int level,int type)
        {
            m_what = what;
            m_level = level;
            m_type = type;
        }

        /**
         * The registering object is compared by identity, so an equal but distinct object will not
         * match.
         */
        public boolean matches(Object what,int level,int type)
        {
            return ((m_what == what) && (m_level == level) &&
                    (m_type == type));
        }
    }

    /**
     * Bridges the Tor library's Log interface to Logger; the effective level is the highest
     * registered level and the type mask is the OR of all registered types.
     */
    static public class LogBridge implements Log {
        protected int log_level;
        protected int log_type;
        protected Vector log_list;

        public LogBridge()
        {
            // A level of -1 and an empty list mean nothing is registered and the bridge is not
            // installed.
            log_level = -1;
            log_type = 0;
            log_list = new Vector();
        }

        public synchronized void addLogLevel(Object what,int level)
        {
            // 63 is the OR of all six type bits 1, 2, 4, 8, 0x10 and 0x20, which typeToString
            // prints as ALL.
            addLogLevel(what,level,63);
        }

        public synchronized void addLogLevel(Object what,int level,int type)
        {
            // The first registration installs this bridge as the LogHolder instance and takes its
            // level and type as they are; later registrations only raise the level and OR in their
            // type bits.
            if (log_list.isEmpty()) {
                log_level = level;
                log_type = type;
                LogHolder.setDetailLevel(2);
                LogHolder.setLogInstance(this);
                Logger.LogInformative("StartedAnonLogging: " +
                                      levelToString(level));
            } else {
                if (level > log_level){
                    log_level = level;
                    Logger.LogInformative("AnonLogging now " +
                                          levelToString(level));
                }
                log_type |= type;
            }
            // Duplicates are kept: registering the same object, level and type twice adds two
            // entries, and each needs its own delLogLevel.
            log_list.add(new LogEntry(what,level,type));
        }

        public synchronized void delLogLevel(Object what,int level)
        {
            delLogLevel(what,level,63);
        }

        public synchronized void delLogLevel(Object what,int level,int type)
        {
            int i;
            boolean missing = true;
            // Searches from the newest entry and removes only the first match found.
            for (i = log_list.size()-1;i >= 0;i--) {
                LogEntry le = (LogEntry)log_list.get(i);
                if (le.matches(what,level,type)) {
                    log_list.remove(i);
                    missing = false;
                    break;
                }
            }
            // A removal with no matching entry is only logged, and the level, type and list stay
            // as they were.
            if (missing) {
                Logger.LogInformative(
                        "Missing reference: " + what + " level=" +
                        levelToString(level) + " type=" + typeToString(type));
                return;
            }
            // Removing the last entry detaches the bridge from LogHolder and resets to the
            // unregistered state.
            if (log_list.isEmpty()) {
                LogHolder.setLogInstance(null);
                Logger.LogInformative("StoppedAnonLogging");
                log_level = -1;
                log_type = 0;
            } else {
                // A maximum cannot be undone step by step, so level and type are recomputed from
                // the remaining entries; for example, with levels 3 and 5 registered, removing 5
                // leaves the level at 3.
                int log_level_new = -1;
                int log_type_new = 0;
                for (Iterator iter = log_list.iterator();iter.hasNext();) {
                    LogEntry le = (LogEntry)iter.next();
                    if (le.m_level > log_level_new) {
                        log_level_new = le.m_level;
                    }
                    log_type_new |= le.m_type;
                }
                if (log_level_new != log_level) {
                    Logger.LogInformative("AnonLogging now " +
                                          levelToString(log_level_new));
                }
                log_level = log_level_new;
                log_type = log_type_new;
            }
        }

        public synchronized int getLogLevel()
        {
            return log_level;
        }

        public synchronized int getLogType()
        {
            return log_type;
        }

        /**
         * Overwrites the combined value directly; the next addLogLevel can raise it again and the
         * next delLogLevel recomputes it from the list.
         */
        public synchronized void setLogLevel(int log_level)
        {
            this.log_level = log_level;
        }

        public synchronized void setLogType(int log_type)
        {
            this.log_type = log_type;
        }

        /**
         * Does not filter by log_level or log_type; every message handed in is written to Logger
         * with its level and type names.
         */
        public void log(int l_level,int l_type,String l_message)
        {
            Logger.LogInformative("Tor log level=" + levelToString(l_level) +
                                  " type=" + typeToString(l_type) + ": " +
                                  l_message);
        }
    }

    /**
     * Protected TOR reference used to shutdown when all connections are gone.
     */
    protected static Tor GlobalTorObject = null;
    /**
     * Protected static count of connections using TOR reference.
     */
    protected static int num_tor_refs = 0;
    /**
     * Get an instance of the Tor. Permit tracking of EmeraldTransportAnon
     * usage so it will be shutdown when there are no connects.
     * @return Global TOR object.
     */
    protected static Tor GetTorRef()
    {
        // The first caller creates and initializes Tor; every call, including the first, adds one
        // reference, which must be paired with one release in shutdown.
        synchronized (version_string) {
            if (GlobalTorObject == null) {
                GlobalTorObject = Tor.getInstance();
                GlobalTorObject.initialize(new TorAnonServerDescription());
            }
            num_tor_refs++;
            return GlobalTorObject;
        }
    }

    private EmeraldTransportAnon() throws EmeraldException
    {
    }

    public EmeraldTransportAnon(String host,int port) throws EmeraldException
    {
        this(host,port,null);
    }

    public EmeraldTransportAnon(String host,int port,String codec_select)
        throws EmeraldException
    {
        // A log_tor or log_con value of -1 means StartAnonLogging and StopAnonLogging do nothing.
        // The monitor is bound to this transport here.
        super(codec_select);
        set_name("EmeraldAnon(" + host + "," + port + ")");
        channel_wrapper = null;
        circuit_last = null;
        connect_thread = null;
        connect_timeout = DefaultConnectTimeout;
        this.host = host;
        log_tor = -1;
        log_con = -1;
        monitor = new AnonMonitor(this);
        this.port = port;
        tor = null;
        tor_channel = null;
        tor_selector = null;
    }

    public EmeraldTransportAnon(EmeraldParsing params)
        throws EmeraldException
    {
        // A missing host gives null and a missing port gives -1; with either, connect returns
        // without trying and is_active is false.
        this(params.pullString("host",null),
             params.pullInt("port",-1),
             params.pullString("codec",null));
        set_params(params);
    }

    /**
     * Object that creates the channel wrappers.
     */
    protected EmeraldTransport.ObjectMaker channel_wrapper;
    /**
     * Returns the maker's own reference rather than the maker, so the result can be passed back to
     * set_channel_wrapper.
     */
    synchronized public Object get_channel_wrapper()
    {
        if (channel_wrapper != null) {
            return channel_wrapper.makerRef();
        }
        return null;
    }
    synchronized public void set_channel_wrapper(Object maker_ref)
        throws EmeraldException
    {
        // The maker must build an AnonChannel from a single AnonChannel argument through the
        // wrapChannel factory; wrap_channel calls it on each new channel.
        channel_wrapper = get_object_maker(maker_ref,
                        AnonChannel.class,
                        WrapperClassParameters,WrapperFactoryName,true);
    }

    /**
     * Connection log level.
     */
    protected int log_con;
    synchronized public int get_log_con()
    {
        return log_con;
    }
    synchronized public void set_log_con(String log_con_name)
    {
        // An unrecognized name falls back to the current log_con, so it leaves the level
        // unchanged.
        set_log_con(levelFromString(log_con_name,log_con));
    }
    synchronized public long get_connect_timeout()
    {
        return connect_timeout;
    }
    synchronized public void set_connect_timeout(long connect_timeout)
    {
        // Zero or negative values become 0, which connect treats as no deadline, waiting until the
        // connect thread ends; for example, -5 is stored as 0.
        this.connect_timeout = (connect_timeout > 0) ? connect_timeout : 0;
    }

    synchronized public void set_log_con(int log_con)
    {
        this.log_con = log_con;
    }

    /**
     * TOR log level.
     */
    protected int log_tor;
    synchronized public int get_log_tor()
    {
        return log_tor;
    }
    synchronized public void set_log_tor(String log_tor_name)
    {
        set_log_tor(levelFromString(log_tor_name,log_tor));
    }
    synchronized public void set_log_tor(int log_tor)
    {
        this.log_tor = log_tor;
    }

    /**
     * Selector instance or null to use the default.
     */
    protected ORCircuitSelector tor_selector;
    /**
     * Get Tor Node Selector instance or null (use default).
     * @return ORCircuitSelector instance.
     */
    synchronized public ORCircuitSelector get_tor_selector()
    {
        return tor_selector;
    }
    /**
     * Create a Tor Node Selector from the string value or null (use default).
     * @param value Selector String or null to use defaults.
     */
    synchronized public void set_tor_selector(String value)
    {
        // If the text cannot be parsed, the error is logged and the previous selector stays in
        // place.
        try {
            tor_selector = new ORCircuitSelector(value);
        } catch (Throwable t) {
            logError(t);
        }
    }

    /**
     * AnonMonitor instance managing this connection.
     */
    protected AnonMonitor monitor;
    synchronized public EmeraldConnectionMonitor get_monitor()
    {
        return monitor;
    }

    synchronized public void set_param(String key,Object value)
        throws EmeraldException
    {
        // Keys are matched ignoring case. Keys not handled here are offered to the monitor first
        // and reach the superclass only if the monitor declines them.
        if (key.equalsIgnoreCase("channel_wrapper")) {
            set_channel_wrapper(value);
        } else if (key.equalsIgnoreCase("connect_timeout")) {
            set_connect_timeout(get_long_value(value,connect_timeout,key));
        } else if (key.equalsIgnoreCase("log_con")) {
            set_log_con(value.toString());
        } else if (key.equalsIgnoreCase("log_tor")) {
            set_log_tor(value.toString());
        } else if (key.equalsIgnoreCase("tor_selector")) {
            // A null value builds a selector from the empty string, and an ORCircuitSelector
            // instance is used as it is.
            if (value == null) {
                set_tor_selector(Empty);
            } else if (value instanceof ORCircuitSelector) {
                tor_selector = (ORCircuitSelector)value;
            } else {
                set_tor_selector(value.toString());
            }
        } else if (key.equalsIgnoreCase("socket_wrapper")) {
            logWarning("set_param(socket_wrapper," + value +
                       ") not supported.");
        } else if (!monitor.set_param(key,value)) {
            super.set_param(key,value);
        }
    }

    synchronized public boolean matches(String host,int port)
    {
        // Ports must be equal and hosts equal ignoring case, and a null host matches only a null
        // host.
        if (this.port != port) {
            return false;
        } else if (this.host == null) {
            return (host == null);
        } else if (host == null) {
            return false;
        }
        return this.host.equalsIgnoreCase(host);
    }

    /**
     * Connection is considered active when host is non-null and
     * port is greater than zero.
     */
    protected String host;
    protected int port;
    /**
     * Reports whether the monitor is running, not whether a channel is open; see is_active for
     * that.
     */
    synchronized public boolean activated()
    {
        return monitor.monitor_active();
    }
    // start connection monitoring
    synchronized public void activate()
    {
        can_send = true;
        can_receive = true;
        // Tor logging starts only when a real port is set; shutdown stops it under the same
        // condition, using the port it captured before clearing it, so each start is paired with
        // one stop.
        if (port > 0) {
            StartAnonLogging(this,log_tor);
        }
        monitor.start();
    }

    public void shutdown()
    {
        Tor tor_ref;
        EmeraldTwoWayChannel tor_channel_ref;
        int port_ref;
        // Captures and clears the connection state under the lock, and does the closing afterwards
        // outside it. With host null and port -1, connect returns early and is_active reports
        // false.
        synchronized (this) {
            port_ref = port;
            host = null;
            port = -1;
            tor_ref = tor;
            tor_channel_ref = tor_channel;
            tor = null;
            tor_channel = null;
        }
        super.shutdown();
        if (channel_wrapper != null) {
            channel_wrapper.shutdown();
        }
        if (tor_channel_ref != null) {
            logInformative("Closing Tor AnonChannel.");
            tor_channel_ref.close();
        }
        // shutdown global tor_object
        if (tor_ref != null) {
            // The count is checked before decrementing. The last release shuts Tor down and clears
            // GlobalTorObject, so the next GetTorRef builds and initializes a new one.
            synchronized (version_string) {
                if (num_tor_refs > 0) {
                    if (--num_tor_refs == 0) {
                        logInformative("Shutdown Tor.");
                        tor_ref.shutdown();
                        GlobalTorObject = null;
                    }
                }
            }
        }
        if (port_ref > 0) {
            StopAnonLogging(this,log_tor);
        }
    }

    synchronized public boolean is_active()
    {
        // Requires a host, a positive port and an active superclass state.
        return ((host != null) && (port > 0) && super.is_active());
    }

    protected synchronized void setNewChannel(AnonChannel channel)
        throws Exception
    {
        // The raw channel is adapted to EmeraldChannel and then passed through add_wrappers, and
        // the streams come from the result. On failure, the channel is closed and the error
        // reaches CreateChannelThread.run, whose finally block also closes the raw channel and
        // reports the circuit as failed.
        tor_channel = add_wrappers(new TwoWayAnonChannel(this,channel));
        try {
            setOutStream(tor_channel.getOutputStream());
            setInStream(tor_channel.getInputStream());
            logSignificant("Connected " + name);
        } catch (Throwable t) {
            logError(t);
            tor_channel.close();
            throw t;
        }
    }
    /**
     * Current circuit in use.
     */
    protected Circuit circuit_last;
    /**
     * Active Channel Connect Thread.
     */
    protected CreateChannelThread connect_thread;
    /**
     * Current connection timeout value.
     */
    protected long connect_timeout;
    /**
     * Active Tor channel.
     */
    protected EmeraldTwoWayChannel tor_channel;
    /**
     * Validates the target, makes sure a Tor reference and a selector exist, and then blocks in
     * CreateChannelThread.connect until the attempt ends or times out.
     */
    public void connect(int priority) throws Exception
    {
        logInformative("connection attempt ",name);
        String to_host;
        int to_port;
        synchronized(this) {
            to_host = host;
            to_port = port;
            if ((to_host == null) || (to_port < 1)) {
                logWarning("host is null or port is less than one.");
                return;
            }
            // A reference is taken only while tor is null, so each transport holds at most one
            // count until shutdown clears tor.
            if (tor == null) {
                tor = GetTorRef();
            }
            if (tor_selector == null) {
                tor_selector = new ORCircuitSelector(DefaultSelectorParams);
            }
            // An earlier attempt that has not yet reached the Tor lock and has not failed is left
            // to proceed, and this call returns without starting another.
            if ((connect_thread != null) &&
                    connect_thread.waiting_on_lock()) {
                logInformative("connection attempt deferred ",
                               name,connect_thread);
                return;
            }
        }
        // Runs outside the transport lock, so the connect thread can enter synchronized methods
        // such as setNewChannel while this caller waits.
        connect_thread = new CreateChannelThread(this,to_host,to_port,
                                                 priority);
        connect_thread.connect();
    }

    /**
     * Performs one connection attempt on a daemon thread. where records the current step, failed
     * holds any error, and once valid turns false the remaining steps are skipped.
     */
    protected static class CreateChannelThread
        extends LoggerThread
    {
        Throwable failed;
        String to_host;
        int to_port;
        boolean valid;
        String where;
        private final EmeraldTransportAnon transport;

        CreateChannelThread(EmeraldTransportAnon transport,String to_host,
                            int to_port,int priority)
        {
            this.transport = transport;
            failed = null;
            this.to_host = to_host;
            this.to_port = to_port;
            valid = true;
            where = CCT_Created;
            setName(transport.next_thread("Connect"));
            setPriority(priority);
            setDaemon(true);
        }
        public String thread_status()
        {
            // For example, a finished thread that failed while creating a circuit gives
            // ",invalid,terminated" plus the base status plus ",failed=" and the error.
            String retVal = "," + where + super.thread_status();
            if (!valid) {
                retVal = ",invalid" + retVal;
            }
            if (failed != null) {
                retVal += ",failed=" + failed;
            }
            return retVal;
        }
        public synchronized boolean waiting_on_lock() {
            // True only until run takes the Tor lock, which also covers a thread that has not yet
            // begun running.
            return (where == CCT_Created) && (failed == null);
        }
        public synchronized boolean is_valid() {
            return valid;
        }
        @Override
        public void run()
        {
            AnonChannel channel = null;
            Circuit circuit = null;
            try {
                // Selector changes, closing the prior circuit and fetching a new circuit all
                // happen under the shared Tor object's lock, so attempts by transports sharing the
                // global Tor take turns. Each step checks is_valid, so an attempt that timed out
                // stops at the next check.
                synchronized (transport.tor)
                {
                    where = CCT_gotTorLock;
                    if (is_valid() && (transport.tor_selector != null)) {
                        where = CCT_setSelector;
                        transport.tor.setOnionRouterSelector(transport.tor_selector);
                    }
                    if (is_valid() && (transport.circuit_last != null)) {
                        where = CCT_closePriorCircuit;
                        transport.circuit_last.close();
                        transport.circuit_last = null;
                    }
                    if (is_valid()) {
                        where = CCT_createCircuit;
                        // If no circuit is returned, no channel is created and the thread ends
                        // with failed still null, so connect returns normally without a
                        // connection.
                        circuit = transport.tor.getCircuitForDestination(to_host, to_port);
                    }
                }
                if (is_valid() && (circuit != null)) {
                    where = CCT_createChannel;
                    channel = circuit.createChannel(to_host, to_port);
                }
                if (is_valid() && (channel != null)) {
                    where = CCT_wrapChannel;
                    channel = transport.wrap_channel(channel);
                }
                if (is_valid() && (channel != null)) {
                    where = CCT_setNewChannel;
                    transport.setNewChannel(channel);
                    // Clearing the local reference stops the finally block from closing the
                    // installed channel. Recording the circuit lets the next attempt close it
                    // first.
                    channel = null;
                    transport.circuit_last = circuit;
                }
            } catch (Throwable t) {
                failed = t;
            } finally {
                // A channel still held here was never installed, either because the attempt was
                // invalidated or because a step threw. It is closed, and the circuit's onion
                // routers are reported to the selector as failed.
                if (channel != null) {
                    try {
                        channel.close();
                    } catch (Throwable t) {
                        transport.logInformative(t);
                    }
                    if (circuit != null) {
                        transport.tor_selector.failed_circuit(
                                circuit.getOnionRouters());
                    }
                }
                // Marks the thread finished and wakes the waiting connect call.
                synchronized (this) {
                    where = CCT_Terminated;
                    valid = false;
                    notifyAll();
                }
            }
        }

        /**
         * Starts the thread and waits in slices until it finishes or the deadline passes; the
         * thread's failure is rethrown on the caller's thread.
         */
        public void connect()
            throws Exception
        {
            start();
            long sleep_for = transport.connect_timeout;
            long timeout = 0;
            // With a timeout of 0, sleep_for stays 0, and wait(0) waits until run's notifyAll.
            if (transport.connect_timeout > 0) {
                timeout = transport.currentTimeMillis() +
                          transport.connect_timeout;
            }
            while (is_valid()) {
                try {
                    synchronized (this) {
                        // Checked again under the lock, so a notify from run() between the loop's
                        // check and the wait is not lost.
                        if (valid) {
                            wait(sleep_for);
                        }
                    }
                } catch (InterruptedException ie) {
                    // An interrupt abandons the attempt as a timeout does, and is passed on.
                    synchronized (this) {
                        valid = false;
                    }
                    throw ie;
                } catch (Throwable t) {
                    transport.logInformative(t);
                }
                // Only the remaining time is waited next; for example, with a 600000 ms timeout
                // and a wake-up 200000 ms in, the next wait is 400000 ms.
                if (transport.connect_timeout > 0) {
                    long now = transport.currentTimeMillis();
                    if (now < timeout) {
                        sleep_for = timeout - now;
                        continue;
                    }
                    // Once the deadline passes, the attempt is marked invalid so run skips its
                    // remaining steps. The thread may still be inside its current step, and
                    // without a recorded failure this call returns normally.
                    synchronized (this) {
                        valid = false;
                    }
                    break;
                }
            }
            // Exceptions and Errors are rethrown as their own type after
            // Utilities.AugmentStackTrace; any other Throwable is wrapped in a RuntimeException.
            if (failed != null) {
                if (failed instanceof Exception) {
                    throw (Exception)Utilities.AugmentStackTrace(
                            failed);
                } else if (failed instanceof Error) {
                    throw (Error)Utilities.AugmentStackTrace(
                            failed);
                } else {
                    throw new RuntimeException("Unknown Throwable",failed);
                }
            }
        }
    }

    /**
     * Connection monitor that connects through the Tor transport.
     */
    protected static class AnonMonitor
        extends EmeraldTransport.ConnectionMonitor
    {
        private final EmeraldTransportAnon transport;

        protected AnonMonitor(EmeraldTransportAnon transport)
        {
            super(transport);
            this.transport = transport;
        }

        public boolean monitor_is_connected()
        {
            return transport.sourceIsOpen();
        }

        public void monitor_connect()
            throws Exception
        {
            // Registers Tor logging at log_con, keyed by this monitor rather than the transport,
            // only for the length of the attempt; the finally block removes it even when connect
            // throws.
            StartAnonLogging(this,transport.log_con);
            try {
                transport.connect(get_priority());
            } finally {
                StopAnonLogging(this,transport.log_con);
            }
        }
    }

    /**
     * Protected Tor reference.
     */
    protected Tor tor;
    protected AnonChannel wrap_channel(AnonChannel channel)
        throws Exception
    {
        // Without a wrapper maker, the channel is returned as it is. If the factory throws, the
        // raw channel is closed before the error is rethrown.
        if ((channel != null) && (channel_wrapper != null)) {
            Object[] arg_list = {
                channel
            };
            try {
                channel = (AnonChannel)channel_wrapper.newInstance(arg_list);
            } catch (Exception e) {
                channel.close();
                throw e;
            }
        }
        return channel;
    }

    synchronized public boolean sourceIsOpen()
    {
        // True only when a channel is installed, out_stream is set and the channel still gives an
        // output stream; an exception is logged and counts as closed.
        if ((tor_channel != null) && (out_stream != null)) {
            try {
                return tor_channel.getOutputStream() != null;
            } catch (Throwable t) {
                logWarning(t);
            }
        }
        return false;
    }

    /**
     * Add Anon Logger reference debugging.
     */
    static public void StartAnonLogging(Object what,int level)
    {
        // A negative level means logging is disabled. Start and stop calls must use the same
        // object and level so that delLogLevel, which matches on type 63, finds the entry.
        if (level < 0) {
            return;
        }
        CurLog.addLogLevel(what,level);
    }
    /**
     * Remove Anon Logger reference debugging.
     */
    static public void StopAnonLogging(Object what,int level)
    {
        if (level < 0) {
            return;
        }
        CurLog.delLogLevel(what,level);
    }
    static public int levelFromString(String level_name_in,int defVal)
    {
        // The trimmed name is compared ignoring case with each LogLevel.STR_Levels entry, and the
        // matching index is returned; otherwise the text is parsed as an integer, and if that
        // fails defVal is returned.
        String level_name = level_name_in.trim();
        for (int i = 0;i < LogLevel.STR_Levels.length;i++) {
            if (LogLevel.STR_Levels[i].trim().equalsIgnoreCase(level_name)) {
                return i;
            }
        }
        try {
            return Integer.parseInt(level_name);
        } catch (Throwable t) {
            Logger.LogError("Invalid Jap/TOR log level name: " + level_name);
            Logger.LogWarning(t);
            return defVal;
        }
    }
    static public String levelToString(int l_level)
    {
        // Values outside the table's range are shown as plain numbers.
        if ((l_level < 0) || (l_level >= LogLevel.STR_Levels.length)) {
            return Integer.toString(l_level);
        }
        return LogLevel.STR_Levels[l_level].trim();
    }
    static public String typeToString(int l_type)
    {
        // Names each known bit in the order GUI, MISC, NET, PAY, THREAD, TOR and appends any
        // leftover bits in hex. For example, 0x43 gives "GUI;NET;40".
        if (l_type == 63) {
            return "ALL";
        }
        String retVal = Empty;
        if ((l_type & 1) == 1) {
            retVal += ";GUI";
            l_type &= ~1;
        }
        if ((l_type & 8) == 8) {
            retVal += ";MISC";
            l_type &= ~8;
        }
        if ((l_type & 2) == 2) {
            retVal += ";NET";
            l_type &= ~2;
        }
        if ((l_type & 0x10) == 0x10) {
            retVal += ";PAY";
            l_type &= ~0x10;
        }
        if ((l_type & 4) == 4) {
            retVal += ";THREAD";
            l_type &= ~4;
        }
        if ((l_type & 0x20) == 0x20) {
            retVal += ";TOR";
            l_type &= ~0x20;
        }
        // retVal is still the same Empty object only when no name was appended, so the identity
        // test means no known bit was set; 0 gives "0".
        if (retVal == Empty) {
            return Integer.toHexString(l_type);
        }
        if (l_type != 0) {
            retVal += ";" + Integer.toHexString(l_type);
        }
        // Drops the leading separator.
        return retVal.substring(1);
    }

    /**
     * Adapts an AnonChannel to EmeraldChannel: streams and close go straight to the Tor channel,
     * and channel_string reports the transport's name.
     */
    static protected class TwoWayAnonChannel
        extends EmeraldChannel
    {
        protected AnonChannel channel;
        private final EmeraldTransportAnon transport;

        public TwoWayAnonChannel(EmeraldTransportAnon transport,AnonChannel channel)
        {
            this.transport = transport;
            this.channel = channel;
        }

        public InputStream getInputStream()
            throws Exception
        {
            return channel.getInputStream();
        }

        public OutputStream getOutputStream()
            throws Exception
        {
            return channel.getOutputStream();
        }

        public void close()
        {
            channel.close();
        }

        public String channel_string()
        {
            return transport.name;
        }
    }
}
