package com.lorsalix.util;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * The diagnostic log: one stream (stderr, or the file given to LogSetFile), filtered by level. A
 * line shows when its level is at or above the threshold of the class that logs it (LogSetClassLevels,
 * LogSetPackageLevels), else the global threshold (LogSetLevel). Level names are
 * {@link LoggerConstants#LogLevelNames}. A Throwable is logged with its stack trace.
 * <p>
 * Subclasses get the instance methods (logError etc.), which log under the subclass's name.
 */
public class Logger implements LoggerConstants {

    private static PrintStream Out = System.err;
    private static int Level = LOG_RESOURCE;
    private static int TraceDepth = -1;
    private static boolean ThreadName = false;
    private static SimpleDateFormat DateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    private static final Map ClassLevels = new HashMap();
    private static final Map PackageLevels = new HashMap();

    public Logger() {
    }

    ////// configuration

    /** Sends the log to the named file (appended), or to stderr for "-". */
    public static synchronized void LogSetFile(String file) {
        if ((file == null) || file.equals("-")) {
            Out = System.err;
            return;
        }
        try {
            Out = new PrintStream(new FileOutputStream(file, true), true);
        }
        catch (Exception e) {
            LogError("Unable to open log file " + file + ": " + e);
        }
    }

    public static synchronized void LogSetLevel(int level) {
        Level = level;
    }

    /** Sets the threshold by level name or number; an unknown name is logged and ignored. */
    public static void LogSetLevel(String level) {
        int l = LogLevelValue(level);
        if (l < 0) {
            LogError("Unknown log level: " + level);
        }
        else {
            LogSetLevel(l);
        }
    }

    public static synchronized int LogGetLevel() {
        return Level;
    }

    /** Returns the level of a name (case ignored) or number, negative when unknown. */
    public static int LogLevelValue(String name) {
        if (name == null) {
            return -1;
        }
        name = name.trim();
        for (int i = 0; i < LogLevelNames.length; ++i) {
            if (LogLevelNames[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        try {
            return Integer.parseInt(name);
        }
        catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Sets levels per class from "name=level,name=level". */
    public static void LogSetClassLevels(String list) {
        SetLevels(ClassLevels, list);
    }

    /** Sets levels per package from "name=level,name=level". */
    public static void LogSetPackageLevels(String list) {
        SetLevels(PackageLevels, list);
    }

    private static synchronized void SetLevels(Map map, String list) {
        StringTokenizer st = new StringTokenizer(list, ", ");
        while (st.hasMoreTokens()) {
            String item = st.nextToken();
            int ix = item.indexOf('=');
            int l = (ix > 0) ? LogLevelValue(item.substring(ix + 1)) : -1;
            if (l < 0) {
                LogError("Invalid level setting: " + item);
            }
            else {
                map.put(item.substring(0, ix), new Integer(l));
            }
        }
    }

    /** Adds the thread name to each line when true. */
    public static synchronized void LogSetThreadName(boolean show) {
        ThreadName = show;
    }

    /** Limits the stack trace of a logged Throwable to depth lines; negative means the whole trace. */
    public static synchronized void LogSetTrace(int depth) {
        TraceDepth = depth;
    }

    /** Sets the SimpleDateFormat pattern of the line's date. */
    public static void LogSetDateFormat(String pattern) {
        try {
            SimpleDateFormat f = new SimpleDateFormat(pattern);
            synchronized (Logger.class) {
                DateFormat = f;
            }
        }
        catch (IllegalArgumentException e) {
            LogError("Invalid date format: " + pattern);
        }
    }

    ////// static logging

    public static void LogError(Object o) {
        LogAt(LOG_ERROR, null, o);
    }

    public static void LogWarning(Object o) {
        LogAt(LOG_WARNING, null, o);
    }

    public static void LogSignificant(String s) {
        LogAt(LOG_SIGNIFICANT, null, s);
    }

    public static void LogInformative(Object o) {
        LogAt(LOG_INFORMATIVE, null, o);
    }

    public static void LogIt(int level, String s) {
        LogAt(level, null, s);
    }

    /** Logs the Java, OS and memory figures at significant level. */
    public static void LogSystemInfo() {
        LogSystemInfo(LOG_SIGNIFICANT);
    }

    public static void LogSystemInfo(int level) {
        LogIt(level, "Java " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor")
                + "), " + System.getProperty("os.name") + " " + System.getProperty("os.version") + " "
                + System.getProperty("os.arch") + ", processors: " + Runtime.getRuntime().availableProcessors());
        LogMemoryInfo(level, "");
    }

    /** Logs each live thread, with a LoggerThread's own status. */
    public static void LogThreads(int level, String prefix) {
        Thread[] threads = new Thread[Thread.activeCount() + 8];
        int n = Thread.enumerate(threads);
        LogIt(level, prefix + "threads: " + n);
        for (int i = 0; i < n; ++i) {
            Thread t = threads[i];
            String status = (t instanceof LoggerThread) ? ((LoggerThread) t).thread_status() : "";
            LogIt(level, prefix + "thread " + t.getName() + status);
        }
    }

    /** Logs the JVM's memory figures. */
    public static void LogMemoryInfo(int level, String prefix) {
        Runtime rt = Runtime.getRuntime();
        LogIt(level, prefix + "memory: free=" + rt.freeMemory() + " total=" + rt.totalMemory() + " max="
                + rt.maxMemory());
    }

    ////// instance logging

    public void logError(Object o) {
        LogAt(LOG_ERROR, this, Join(o, null, null));
    }

    public void logError(Object o1, Object o2) {
        LogAt(LOG_ERROR, this, Join(o1, o2, null));
    }

    public void logError(Object o1, Object o2, Object o3) {
        LogAt(LOG_ERROR, this, Join(o1, o2, o3));
    }

    public void logWarning(Object o) {
        LogAt(LOG_WARNING, this, Join(o, null, null));
    }

    public void logWarning(Object o1, Object o2) {
        LogAt(LOG_WARNING, this, Join(o1, o2, null));
    }

    public void logWarning(Object o1, Object o2, Object o3) {
        LogAt(LOG_WARNING, this, Join(o1, o2, o3));
    }

    public void logSignificant(Object o) {
        LogAt(LOG_SIGNIFICANT, this, Join(o, null, null));
    }

    public void logSignificant(Object o1, Object o2) {
        LogAt(LOG_SIGNIFICANT, this, Join(o1, o2, null));
    }

    public void logSignificant(Object o1, Object o2, Object o3) {
        LogAt(LOG_SIGNIFICANT, this, Join(o1, o2, o3));
    }

    public void logResource(Object o) {
        LogAt(LOG_RESOURCE, this, Join(o, null, null));
    }

    public void logInformative(Object o) {
        LogAt(LOG_INFORMATIVE, this, Join(o, null, null));
    }

    public void logInformative(Object o1, Object o2) {
        LogAt(LOG_INFORMATIVE, this, Join(o1, o2, null));
    }

    public void logInformative(Object o1, Object o2, Object o3) {
        LogAt(LOG_INFORMATIVE, this, Join(o1, o2, o3));
    }

    public void logTrivial(Object o) {
        LogAt(LOG_TRIVIAL, this, Join(o, null, null));
    }

    public void logTrivial(Object o1, Object o2) {
        LogAt(LOG_TRIVIAL, this, Join(o1, o2, null));
    }

    public void logTrivial(Object o1, Object o2, Object o3) {
        LogAt(LOG_TRIVIAL, this, Join(o1, o2, o3));
    }

    public void log(int level, Object o) {
        LogAt(level, this, Join(o, null, null));
    }

    ////// the writer

    /**
     * Joins up to three parts into one line. A Throwable part is kept as is, so that its trace is
     * printed: the other parts then become its prefix.
     */
    private static Object Join(Object o1, Object o2, Object o3) {
        Object[] parts = { o1, o2, o3 };
        Throwable t = null;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < parts.length; ++i) {
            if (parts[i] instanceof Throwable && (t == null)) {
                t = (Throwable) parts[i];
            }
            else if (parts[i] != null) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(parts[i]);
            }
        }
        if (t == null) {
            return sb.toString();
        }
        return (sb.length() == 0) ? t : new Object[] { sb.toString(), t };
    }

    /** The threshold for a logging class: its own, its package's (nearest first), or the global one. */
    private static int Threshold(Object who) {
        if (ClassLevels.isEmpty() && PackageLevels.isEmpty()) {
            return Level;
        }
        String cname;
        if (who != null) {
            cname = who.getClass().getName();
        }
        else {
            StackTraceElement[] st = new Throwable().getStackTrace();
            cname = "";
            for (int i = 0; i < st.length; ++i) {
                if (!st[i].getClassName().equals(Logger.class.getName())) {
                    cname = st[i].getClassName();
                    break;
                }
            }
        }
        Object l = ClassLevels.get(cname);
        if (l == null) {
            l = ClassLevels.get(cname.substring(cname.lastIndexOf('.') + 1));
        }
        for (String p = cname; (l == null) && (p.lastIndexOf('.') > 0);) {
            p = p.substring(0, p.lastIndexOf('.'));
            l = PackageLevels.get(p);
        }
        return (l == null) ? Level : ((Integer) l).intValue();
    }

    private static synchronized void LogAt(int level, Object who, Object o) {
        if (level < Threshold(who)) {
            return;
        }
        StringBuffer sb = new StringBuffer();
        sb.append(DateFormat.format(new Date()));
        sb.append(' ');
        sb.append((level >= 0) && (level < LogLevelNames.length) ? LogLevelNames[level] : ("level" + level));
        if (ThreadName) {
            sb.append(" [").append(Thread.currentThread().getName()).append(']');
        }
        sb.append(": ");
        Throwable t = null;
        if (o instanceof Object[]) {
            sb.append(((Object[]) o)[0]).append(' ');
            t = (Throwable) ((Object[]) o)[1];
        }
        else if (o instanceof Throwable) {
            t = (Throwable) o;
        }
        else {
            sb.append(o);
        }
        if (t != null) {
            sb.append(t);
            StackTraceElement[] st = t.getStackTrace();
            int n = ((TraceDepth < 0) || (TraceDepth > st.length)) ? st.length : TraceDepth;
            for (int i = 0; i < n; ++i) {
                sb.append(System.getProperty("line.separator")).append("\tat ").append(st[i]);
            }
        }
        Out.println(sb.toString());
    }
}
