package com.lorsalix.emerald.message;

import com.lorsalix.util.Logger;
import com.lorsalix.util.LoggerThread;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Base of all Emerald transports: one way of sending and receiving EmeraldMessages for an
 * EmeraldInterface. A transport has a name, an owner (the interface, or a transport owning it),
 * parameters set by key, and optionally a ConnectionMonitor that keeps it connected.
 * Received messages go to the owner through deliver; the transport is their EmeraldMessageSource.
 */
public abstract class EmeraldTransport extends Logger implements EmeraldMessageSource {

    /** Counter for next_thread names. */
    private static int ThreadCount = 0;

    /** Name of the transport, for logs and as the message source name. */
    protected String name;
    /** True when the transport sends messages. */
    protected boolean can_send;
    /** True when the transport receives messages. */
    protected boolean can_receive;
    /** Owner of the transport. */
    protected EmeraldTransportOwner owner;
    /** Messages sent and received. */
    protected long num_sent;
    protected long num_received;

    private boolean was_activated;
    private boolean was_shutdown;

    /**
     * A transport named after its class, sending and receiving nothing until a subclass says so.
     */
    public EmeraldTransport() {
        name = getClass().getName().substring(getClass().getName().lastIndexOf('.') + 1);
    }

    /**
     * Returns the transport's name.
     */
    public String get_name() {
        return name;
    }

    /**
     * Sets the transport's name.
     */
    public void set_name(String name) {
        this.name = name;
    }

    /**
     * Returns the owner: the EmeraldInterface or the transport that owns this one.
     */
    public EmeraldTransportOwner get_owner() {
        return owner;
    }

    /**
     * Sets the owner.
     */
    public void set_owner(EmeraldTransportOwner owner) {
        this.owner = owner;
    }

    /**
     * Returns a new thread name for this transport: "name:what-N", N counting all threads named so.
     */
    public String next_thread(String what) {
        synchronized (EmeraldTransport.class) {
            return name + ":" + what + "-" + (++ThreadCount);
        }
    }

    /**
     * Returns the current time from the Emerald time server.
     */
    public long currentTimeMillis() {
        return EmeraldTimeServerDefault.Instance.currentTimeMillis();
    }

    /**
     * Sets one parameter by key. The base knows "name"; subclasses add their keys.
     * @throws EmeraldException for an unknown key or a bad value
     */
    public void set_param(String key, Object value) throws EmeraldException {
        if (key.equalsIgnoreCase("name")) {
            set_name(String.valueOf(value));
        } else {
            throw new EmeraldException("Unknown parameter " + key + "=" + value + " for " + name);
        }
    }

    /**
     * Sets every key left in the parameter set through set_param.
     */
    public void set_params(EmeraldParsing params) throws EmeraldException {
        String[] keys = params.keys();
        for (int i = 0; i < keys.length; i++) {
            set_param(keys[i], params.pull(keys[i]));
        }
    }

    /**
     * Returns value as a long: a Number, or text holding a number; null gives dflt. A bad value is
     * logged with its key and gives dflt.
     */
    public long get_long_value(Object value, long dflt, String key) {
        if (value == null) {
            return dflt;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return Long.parseLong(value.toString().trim());
        } catch (NumberFormatException e) {
            logError("Bad number for " + key + ": " + value + " in " + name);
            return dflt;
        }
    }

    /**
     * Returns a maker of objects through a factory method, or null for a null ref.
     * @param ref the factory: an EmeraldParsing or spec string naming a class alias built with its
     *     (EmeraldParsing) constructor, or the factory object itself
     * @param result the class the factory method must return
     * @param args the factory method's parameter types
     * @param factoryMethod the name of the factory method
     * @param make_now true to build the factory at once, so a bad ref fails here
     */
    public ObjectMaker get_object_maker(Object ref, Class result, Class[] args,
                                        String factoryMethod, boolean make_now)
        throws EmeraldException
    {
        if (ref == null) {
            return null;
        }
        ObjectMaker maker = new ObjectMaker(ref, result, args, factoryMethod);
        if (make_now) {
            maker.factory();
        }
        return maker;
    }

    /**
     * Applies this transport's channel wrappers to a new channel and returns the channel to use.
     * The base has none; stream transports keep the channel as their current one.
     */
    public EmeraldTwoWayChannel add_wrappers(EmeraldTwoWayChannel channel) {
        return channel;
    }

    /**
     * Sends a message.
     * @return true if the message was sent or queued for sending
     */
    public abstract boolean send_message(EmeraldMessage message);

    /**
     * Waits up to timeout ms until queued messages are written.
     * @return true when nothing is left to write
     */
    public boolean flush(long timeout) {
        return true;
    }

    /**
     * Waits up to timeout ms in all until every transport of the list has written its queued
     * messages.
     * @return true when all are flushed
     */
    protected static boolean FlushAll(EmeraldTransport[] list, long timeout) {
        long end = System.currentTimeMillis() + timeout;
        boolean done = true;
        for (int i = 0; i < list.length; i++) {
            done &= list[i].flush(Math.max(0, end - System.currentTimeMillis()));
        }
        return done;
    }

    /**
     * Counts a message received by this transport, or by a transport it owns, and passes it to
     * the owner with its source.
     */
    protected void deliver(EmeraldMessage message, EmeraldMessageSource source) {
        synchronized (this) {
            num_received++;
        }
        EmeraldTransportOwner o = get_owner();
        if (o == null) {
            logWarning("No owner for message from " + source.get_name() + ": " + message);
        } else {
            o.deliver_message(message, source);
        }
    }

    /**
     * Returns a status item: "name", "active", "sent", "received"; null for an unknown item.
     */
    public Object transport_status(String item) {
        if ("name".equals(item)) {
            return name;
        } else if ("active".equals(item)) {
            return Boolean.valueOf(is_active());
        } else if ("sent".equals(item)) {
            synchronized (this) {
                return Long.valueOf(num_sent);
            }
        } else if ("received".equals(item)) {
            synchronized (this) {
                return Long.valueOf(num_received);
            }
        }
        return null;
    }

    /**
     * Starts the transport: the base starts its connection monitor, if any.
     */
    public void activate() {
        synchronized (this) {
            was_activated = true;
        }
        EmeraldConnectionMonitor monitor = get_monitor();
        if (monitor != null) {
            monitor.start();
        }
    }

    /**
     * True once activated and until shut down.
     */
    public synchronized boolean activated() {
        return was_activated && !was_shutdown;
    }

    /**
     * Stops the transport: the base stops its connection monitor, if any.
     */
    public void shutdown() {
        synchronized (this) {
            was_shutdown = true;
        }
        EmeraldConnectionMonitor monitor = get_monitor();
        if (monitor != null) {
            monitor.stop();
        }
    }

    /**
     * True until shut down.
     */
    public synchronized boolean is_active() {
        return !was_shutdown;
    }

    /**
     * True when the transport connects to host:port; the base matches nothing.
     */
    public boolean matches(String host, int port) {
        return false;
    }

    /**
     * Returns the connection monitor, or null when the transport does not reconnect.
     */
    public EmeraldConnectionMonitor get_monitor() {
        return null;
    }

    public String toString() {
        return name;
    }

    /**
     * Makes objects through a factory object's method; the factory is built from the ref once.
     */
    public class ObjectMaker {
        protected Object maker_ref;
        protected Object factory_object;
        protected Class result_class;
        protected Class[] arg_classes;
        protected String factory_method;
        /** The factory method of the factory object, found when it is built. */
        protected Method method;

        protected ObjectMaker(Object ref, Class result, Class[] args, String factoryMethod) {
            maker_ref = ref;
            result_class = result;
            arg_classes = args;
            factory_method = factoryMethod;
        }

        /**
         * Returns the ref the maker was built from.
         */
        public Object makerRef() {
            return maker_ref;
        }

        /**
         * Returns the factory object, building it on first use.
         */
        protected synchronized Object factory() throws EmeraldException {
            if (factory_object == null) {
                Object f = maker_ref;
                if (f instanceof String) {
                    f = EmeraldParsing.parse((String) f);
                }
                if (f instanceof EmeraldParsing) {
                    f = ((EmeraldParsing) f).newInstance();
                }
                try {
                    method = f.getClass().getMethod(factory_method, arg_classes);
                } catch (NoSuchMethodException e) {
                    throw new EmeraldException(f.getClass().getName() + " has no method "
                                               + factory_method + " for " + name);
                }
                factory_object = f;
            }
            return factory_object;
        }

        /**
         * Calls the factory method with args.
         * @return the made object, or null when the factory gives none
         */
        public Object newInstance(Object[] args) throws Exception {
            Object f = factory();
            Object result;
            try {
                result = method.invoke(f, args);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof Exception) {
                    throw (Exception) cause;
                }
                throw e;
            }
            if ((result != null) && !result_class.isInstance(result)) {
                throw new EmeraldException(factory_method + " of " + f.getClass().getName()
                                           + " gave no " + result_class.getName());
            }
            return result;
        }

        /**
         * Shuts the factory down through its public shutdown() method, if it has one.
         */
        public synchronized void shutdown() {
            if (factory_object == null) {
                return;
            }
            try {
                factory_object.getClass().getMethod("shutdown").invoke(factory_object);
            } catch (NoSuchMethodException e) {
                // nothing to shut down
            } catch (Throwable t) {
                logWarning("Shutdown of " + factory_object + " failed: " + t);
            }
        }
    }

    /**
     * Keeps a transport connected: a thread calls monitor_connect whenever monitor_is_connected is
     * false, then waits retry_interval ms (or until wake). Parameters: "retry_interval" (ms,
     * default 2000) and "priority" (thread priority 1-10).
     */
    public static abstract class ConnectionMonitor implements EmeraldConnectionMonitor, Runnable {
        /** Default wait between connection checks, ms. */
        public static final long DefaultRetryInterval = 2000;

        protected EmeraldTransport transport;
        protected long retry_interval = DefaultRetryInterval;
        protected int priority = Thread.NORM_PRIORITY;
        protected boolean active = false;
        protected int failures = 0;

        public ConnectionMonitor(EmeraldTransport transport) {
            this.transport = transport;
        }

        /**
         * True from start until stop.
         */
        public synchronized boolean monitor_active() {
            return active;
        }

        /**
         * Starts the monitor thread; a second call does nothing.
         */
        public synchronized void start() {
            if (active) {
                return;
            }
            active = true;
            Thread thread = new LoggerThread(this, transport.next_thread("Monitor"));
            thread.setDaemon(true);
            thread.setPriority(priority);
            thread.start();
        }

        /**
         * Stops the monitor thread.
         */
        public synchronized void stop() {
            active = false;
            notifyAll();
        }

        /**
         * Sets "retry_interval" or "priority".
         * @return false for another key
         */
        public synchronized boolean set_param(String key, Object value) {
            if (key.equalsIgnoreCase("retry_interval")) {
                retry_interval = Math.max(1, transport.get_long_value(value, retry_interval, key));
                return true;
            } else if (key.equalsIgnoreCase("priority")) {
                long p = transport.get_long_value(value, priority, key);
                priority = (int) Math.max(Thread.MIN_PRIORITY, Math.min(Thread.MAX_PRIORITY, p));
                return true;
            }
            return false;
        }

        /**
         * Returns the priority for connection threads.
         */
        public synchronized int get_priority() {
            return priority;
        }

        /**
         * True while the transport is connected.
         */
        public abstract boolean monitor_is_connected();

        /**
         * Connects the transport once.
         */
        public abstract void monitor_connect() throws Exception;

        public void run() {
            while (monitor_active()) {
                if (!monitor_is_connected()) {
                    try {
                        monitor_connect();
                        failures = 0;
                    } catch (Throwable t) {
                        // The first failure in a row is a warning, the retries are trivial.
                        if (failures++ == 0) {
                            transport.logWarning("Connection failed for " + transport.name + ": " + t);
                        } else {
                            transport.logTrivial("Connection failed for " + transport.name + ": " + t);
                        }
                    }
                }
                synchronized (this) {
                    if (active) {
                        try {
                            wait(retry_interval);
                        } catch (InterruptedException e) {
                            // check again
                        }
                    }
                }
            }
        }
    }
}
