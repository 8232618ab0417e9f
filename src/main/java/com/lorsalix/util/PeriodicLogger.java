package com.lorsalix.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.util.Date;

/**
 * A log file that is continued when it was last written within a given time, and started anew
 * otherwise. When a date format is given, each opening stamps the file with the date in that
 * format, on a line of its own.
 */
public class PeriodicLogger {

    protected File file = null;
    protected DateFormat date_format;
    protected boolean good = false;

    /**
     * Opens the file: appends to it when it was last modified less than appendWithin ms ago,
     * otherwise starts it anew. A null file name or a file that cannot be written leaves the
     * logger not good.
     */
    public PeriodicLogger(String fileName, long appendWithin, DateFormat dateFormat) {
        date_format = dateFormat;
        if (fileName != null) {
            file = new File(fileName);
            boolean append = file.exists()
                && (System.currentTimeMillis() - file.lastModified() < appendWithin);
            good = open(append);
        }
    }

    /** True when the file could be written. */
    public boolean isGood() {
        return good;
    }

    /** Starts the file anew. */
    public synchronized void reset_file() {
        if (file != null) {
            good = open(false);
        }
    }

    /** Opens the file to append or anew and writes the date stamp; false when that fails. */
    private synchronized boolean open(boolean append) {
        try {
            Writer w = new FileWriter(file, append);
            try {
                if (date_format != null) {
                    w.write(date_format.format(new Date()) + Utilities.LineSeparator);
                }
            }
            finally {
                w.close();
            }
            return true;
        }
        catch (IOException e) {
            Logger.LogError("PeriodicLogger: cannot write " + file + ": " + e.getMessage());
            return false;
        }
    }
}
