// Stand-in for the logging.LogHolder class of the outside anon (JAP/Tor) library.
package logging;

/**
 * Holds the library's installed {@link Log}, to which the library's classes send their messages.
 */
public class LogHolder {

    private static Log Instance = null;
    private static int DetailLevel = 0;

    /** Installs the sink; null removes it, so that messages are dropped. */
    public static synchronized void setLogInstance(Log log) {
        Instance = log;
    }

    /** Sets how much detail the library adds to its messages; kept only. */
    public static synchronized void setDetailLevel(int level) {
        DetailLevel = level;
    }

    /**
     * Passes a message to the installed sink when its level is at most the sink's level and its
     * type shares a bit with the sink's type.
     */
    public static void log(int level, int type, String message) {
        Log log;
        synchronized (LogHolder.class) {
            log = Instance;
        }
        if ((log != null) && (level <= log.getLogLevel()) && ((type & log.getLogType()) != 0)) {
            log.log(level, type, message);
        }
    }
}
