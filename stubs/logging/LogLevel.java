// Stand-in for the logging.LogLevel class of the outside anon (JAP/Tor) library.
package logging;

/**
 * Log level names and the levels the stand-ins log at. Lower levels are more severe.
 */
public class LogLevel {

    /** Level names; the index is the level. */
    public static final String[] STR_Levels = {
        "Emergency", "Alert", "Critical", "Error", "Warning", "Notice", "Info", "Debug"
    };

    /** An error. */
    public static final int ERR = 3;

    /** An informative message. */
    public static final int INFO = 6;

    /** A debug message. */
    public static final int DEBUG = 7;
}
