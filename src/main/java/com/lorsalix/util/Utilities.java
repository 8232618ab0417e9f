package com.lorsalix.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

/**
 * General static helpers: parsing, waiting, reflection, sockets, memory,
 * cloning, text substitution and interval arithmetic. It extends Logger so
 * that subclasses (e.g. XMLSupport) can call all of these unqualified.
 */
public class Utilities extends Logger {

    /** The platform line separator. */
    public static String LineSeparator = System.getProperty("line.separator", "\n");

    /** The format used for the <code>%dt</code> substitution. */
    private static final String DateTimeFormat = "yyyyMMdd_HHmmss_SSS";

    /** Packages tried, in order, for a short class name in ClassFromName. */
    private static final String[] ClassPrefixes = { "", "java.lang.", "com.lorsalix.mps." };

    /** The last time stamp handed out by %dt, so each expansion is distinct. */
    private static long last_dt = 0L;

    ////// parsing

    /**
     * Parses a decimal long, or a hexadecimal one after 0x; surrounding white space is ignored.
     *
     * @throws NumberFormatException on bad text or null
     */
    public static long ParseLong(String s) {
        if (s == null) {
            throw new NumberFormatException("null");
        }
        String t = s.trim();
        return (t.startsWith("0x") || t.startsWith("0X")) ? Long.parseLong(t.substring(2), 16) : Long.parseLong(t);
    }

    /**
     * Parses "true" or "false", ignoring case and surrounding white space.
     *
     * @throws IllegalArgumentException on any other text
     */
    public static boolean parseBoolean(String s) {
        String t = (s == null) ? "" : s.trim();
        if (t.equalsIgnoreCase("true")) {
            return true;
        }
        if (t.equalsIgnoreCase("false")) {
            return false;
        }
        throw new IllegalArgumentException("Not a boolean: \"" + s + "\"");
    }

    /**
     * Finds a string in a list.
     *
     * @return the index of the first equal entry, or -1 (also for a null list)
     */
    public static int FindInList(String[] list, String s, boolean ignoreCase) {
        if (list == null) {
            return -1;
        }
        for (int i = 0; i < list.length; ++i) {
            String e = list[i];
            if ((e == null) ? (s == null)
                    : (s != null) && (ignoreCase ? e.equalsIgnoreCase(s) : e.equals(s))) {
                return i;
            }
        }
        return -1;
    }

    /** Joins the elements as "a, b, c" ("null" for a null array). */
    public static String ListToString(Object[] list) {
        if (list == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.length; ++i) {
            if (i > 0) {
                sb.append(", ");
            }
            Object o = list[i];
            sb.append((o instanceof Class) ? ((Class) o).getName() : String.valueOf(o));
        }
        return sb.toString();
    }

    ////// waiting

    /** Sleeps the given milliseconds; returns early when interrupted. */
    public static void WaitFor(long ms) {
        if (ms <= 0L) {
            return;
        }
        try {
            Thread.sleep(ms);
        }
        catch (InterruptedException e) {
            // an interrupt ends the wait early
        }
    }

    /**
     * Sleeps the given milliseconds, going back to sleep for the time left
     * after each interrupt, at most <code>limit</code> times. A limit of 0
     * means no wait at all.
     */
    public static void WaitFor(int ms, int limit) {
        if ((ms <= 0) || (limit <= 0)) {
            return;
        }
        long end = System.currentTimeMillis() + ms;
        int interrupts = 0;
        long left = ms;
        while (left > 0L) {
            try {
                Thread.sleep(left);
            }
            catch (InterruptedException e) {
                if (++interrupts > limit) {
                    return;
                }
            }
            left = end - System.currentTimeMillis();
        }
    }

    ////// reflection

    /** Finds a field declared by the class or a superclass, or null. */
    private static Field FindField(Class c, String name) {
        for (; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            }
            catch (NoSuchFieldException e) {
                // try the superclass
            }
        }
        return null;
    }

    /**
     * Gets the value of a field (of any access) of the object or its
     * superclasses.
     *
     * @return the value, or null when there is no such field
     */
    public static Object GetMemberValue(Object obj, String field) {
        if ((obj == null) || (field == null)) {
            return null;
        }
        Field f = FindField(obj.getClass(), field);
        if (f == null) {
            return null;
        }
        try {
            f.setAccessible(true);
            return f.get(Modifier.isStatic(f.getModifiers()) ? null : obj);
        }
        catch (Exception e) {
            LogWarning("Unable to read member " + field + ": " + e);
            return null;
        }
    }

    /**
     * Sets a field (of any access) of the object or its superclasses. Does
     * nothing when there is no such field.
     *
     * @throws IllegalArgumentException when the value does not fit the field
     */
    public static void SetMemberValue(Object obj, String field, Object value) {
        if ((obj == null) || (field == null)) {
            return;
        }
        Field f = FindField(obj.getClass(), field);
        if (f == null) {
            return;
        }
        try {
            f.setAccessible(true);
            f.set(Modifier.isStatic(f.getModifiers()) ? null : obj, value);
        }
        catch (IllegalAccessException e) {
            throw new IllegalArgumentException("Unable to set member " + field + ": " + e);
        }
    }

    /** Calls a public no-argument method; see {@link #GetMethodValue(Object, String, Object[])}. */
    public static Object GetMethodValue(Object obj, String method) {
        return GetMethodValue(obj, method, null);
    }

    /**
     * Calls the public method of that name whose parameters accept the
     * arguments (null = none).
     *
     * @return the result, or null when there is no such method or the call
     *         fails (logged as a warning)
     */
    public static Object GetMethodValue(Object obj, String method, Object[] args) {
        if ((obj == null) || (method == null)) {
            return null;
        }
        Object[] a = (args == null) ? new Object[0] : args;
        Method[] methods = obj.getClass().getMethods();
        for (int i = 0; i < methods.length; ++i) {
            Method m = methods[i];
            if (m.getName().equals(method) && Accepts(m.getParameterTypes(), a)) {
                try {
                    m.setAccessible(true);
                    return m.invoke(obj, a);
                }
                catch (InvocationTargetException e) {
                    LogWarning("Method " + method + " failed: " + e.getCause());
                    return null;
                }
                catch (Exception e) {
                    LogWarning("Unable to call method " + method + ": " + e);
                    return null;
                }
            }
        }
        return null;
    }

    /** True when each argument can be passed as the parameter of the same index. */
    static boolean Accepts(Class[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; ++i) {
            Class t = types[i];
            if (args[i] == null) {
                if (t.isPrimitive()) {
                    return false;
                }
            }
            else if (!Boxed(t).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    /** The wrapper class of a primitive type, else the type itself. */
    private static Class Boxed(Class t) {
        if (!t.isPrimitive()) {
            return t;
        }
        if (t == Integer.TYPE) {
            return Integer.class;
        }
        if (t == Long.TYPE) {
            return Long.class;
        }
        if (t == Boolean.TYPE) {
            return Boolean.class;
        }
        if (t == Double.TYPE) {
            return Double.class;
        }
        if (t == Float.TYPE) {
            return Float.class;
        }
        if (t == Short.TYPE) {
            return Short.class;
        }
        if (t == Byte.TYPE) {
            return Byte.class;
        }
        if (t == Character.TYPE) {
            return Character.class;
        }
        return Void.class;
    }

    /**
     * Loads a class by name, trying the name as given, then with the
     * prefixes <code>java.lang.</code> and <code>com.lorsalix.mps.</code>.
     *
     * @return the class, or null when none is found
     */
    public static Class ClassFromName(String name) {
        if (name == null) {
            return null;
        }
        String n = name.trim();
        for (int i = 0; i < ClassPrefixes.length; ++i) {
            try {
                return Class.forName(ClassPrefixes[i] + n);
            }
            catch (ClassNotFoundException | LinkageError e) {
                // try the next prefix
            }
        }
        return null;
    }

    ////// sockets

    /** The remote end of a socket as "address:port". */
    public static String SockAddrString(Socket s) {
        if (s == null) {
            return "null";
        }
        return SockAddrString(s.getInetAddress(), s.getPort());
    }

    /** An address and port as "address:port" ("null" for a null address). */
    public static String SockAddrString(InetAddress host, int port) {
        return ((host == null) ? "null" : host.getHostAddress()) + ":" + port;
    }

    /** Closes a socket, ignoring null and any error. */
    public static void CloseSocket(Socket s) {
        if (s != null) {
            try {
                s.close();
            }
            catch (Exception e) {
                // quiet
            }
        }
    }

    /** The local host's address, or the loopback address when it cannot be found. */
    public static InetAddress GetLocalAddr() {
        try {
            return InetAddress.getLocalHost();
        }
        catch (Exception e) {
            return InetAddress.getLoopbackAddress();
        }
    }

    ////// memory and objects

    /** The given percent of the JVM maximum memory, in bytes. */
    public static long JVMPercentMaxMemory(double percent) {
        return (long) (Runtime.getRuntime().maxMemory() * percent / 100.0);
    }

    /**
     * The memory the JVM can still allocate (maximum less used), in bytes,
     * after a garbage collection when <code>runGc</code>.
     */
    public static long JVMFreeMemory(boolean runGc) {
        Runtime rt = Runtime.getRuntime();
        if (runGc) {
            System.gc();
        }
        return rt.maxMemory() - (rt.totalMemory() - rt.freeMemory());
    }

    /**
     * A deep copy made by serialization. An object that cannot be serialized
     * is returned as is.
     */
    public static Object DeepClone(Object obj) {
        if (obj == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(obj);
            out.close();
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
            return in.readObject();
        }
        catch (NotSerializableException e) {
            return obj;
        }
        catch (Exception e) {
            LogWarning("DeepClone failed: " + e);
            return obj;
        }
    }

    /**
     * Adds the caller's stack below the throwable's own, e.g. when a failure
     * recorded in one thread is rethrown in another.
     *
     * @return the same throwable
     */
    public static Throwable AugmentStackTrace(Throwable t) {
        StackTraceElement[] own = t.getStackTrace();
        StackTraceElement[] here = new Throwable().getStackTrace();
        // here[0] is this method
        int n = here.length - 1;
        StackTraceElement[] all = new StackTraceElement[own.length + n];
        System.arraycopy(own, 0, all, 0, own.length);
        System.arraycopy(here, 1, all, own.length, n);
        t.setStackTrace(all);
        return t;
    }

    ////// text and time

    /**
     * Replaces each <code>%dt</code> by the current date-time in the form
     * <code>yyyyMMdd_HHmmss_SSS</code> (local time). Each call gets a later
     * millisecond than the one before, so successive names differ.
     */
    public static String SystemSubstitution(String s) {
        return SystemSubstitution(s, null);
    }

    /**
     * As {@link #SystemSubstitution(String)}, and also replaces each
     * <code>%{key}</code> by the map's value for key (its
     * <code>toString()</code>); a key the map lacks (or a null map) leaves
     * the token as is.
     */
    public static String SystemSubstitution(String s, Map map) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        String dt = null;
        int i = 0;
        int len = s.length();
        while (i < len) {
            char c = s.charAt(i);
            if ((c == '%') && s.startsWith("dt", i + 1)) {
                if (dt == null) {
                    dt = NextDateTime();
                }
                sb.append(dt);
                i += 3;
                continue;
            }
            if ((c == '%') && (map != null) && s.startsWith("{", i + 1)) {
                int end = s.indexOf('}', i + 2);
                if (end > 0) {
                    String key = s.substring(i + 2, end);
                    Object val = map.get(key);
                    if (val != null) {
                        sb.append(val);
                        i = end + 1;
                        continue;
                    }
                }
            }
            sb.append(c);
            ++i;
        }
        return sb.toString();
    }

    /** The %dt text: now, or one millisecond after the last one handed out. */
    private static synchronized String NextDateTime() {
        long now = System.currentTimeMillis();
        if (now <= last_dt) {
            now = last_dt + 1L;
        }
        last_dt = now;
        return new SimpleDateFormat(DateTimeFormat).format(new Date(now));
    }

    /**
     * The end of the interval that holds <code>now</code>. Intervals are
     * aligned to the epoch shifted by the bias: null or "" means none (UTC),
     * "localtime" the default time zone's offset at <code>now</code>, an
     * integer a bias in milliseconds, any other text a time-zone ID's offset.
     * E.g. a day interval with "localtime" ends at the next local midnight.
     *
     * @throws IllegalArgumentException for a non-positive interval or an
     *         unknown time zone
     */
    public static long ExpirationTime(long now, long interval, String bias) {
        if (interval <= 0L) {
            throw new IllegalArgumentException("Interval must be positive: " + interval);
        }
        long offset = 0L;
        String b = (bias == null) ? "" : bias.trim();
        if (b.length() == 0) {
            offset = 0L;
        }
        else if (b.equalsIgnoreCase("localtime")) {
            offset = TimeZone.getDefault().getOffset(now);
        }
        else {
            try {
                offset = Long.parseLong(b);
            }
            catch (NumberFormatException e) {
                TimeZone tz = TimeZone.getTimeZone(b);
                // an unknown ID gives GMT
                if (tz.getID().equals("GMT") && !b.equals("GMT")) {
                    throw new IllegalArgumentException("Unknown time zone: " + b);
                }
                offset = tz.getOffset(now);
            }
        }
        long into = Math.floorMod(now + offset, interval);
        return now - into + interval;
    }
}
