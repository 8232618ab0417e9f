package com.lorsalix.util;

/**
 * Log level names shared by the Logger and its users. The index of a name is its level: a message
 * is shown when its level is at or above the Logger's threshold.
 */
public interface LoggerConstants {

    /** Level names, ordered by level number. */
    public static final String[] LogLevelNames = { "trivial", "informative", "resource", "warning", "significant",
            "error" };

    public static final int LOG_TRIVIAL = 0;
    public static final int LOG_INFORMATIVE = 1;
    public static final int LOG_RESOURCE = 2;
    public static final int LOG_WARNING = 3;
    public static final int LOG_SIGNIFICANT = 4;
    public static final int LOG_ERROR = 5;
}
