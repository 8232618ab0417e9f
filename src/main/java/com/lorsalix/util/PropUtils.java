package com.lorsalix.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Static helpers for symbol properties files: load, merge, check
 * required symbols, and store.
 * <p>
 * A required symbol is declared in a properties file by a value that starts
 * with <code>?</code>, e.g. <code>Mail_Host=?SMTP server name</code>: it
 * must be given another way (<code>-D</code> or the save file).
 */
public class PropUtils {

    /** The mark that starts the value of a required symbol. */
    private static final String RequiredMark = "?";

    /**
     * Loads a properties file.
     *
     * @return the properties, empty when the file cannot be read (logged)
     */
    public static Properties GetProperties(String file) {
        Properties props = new Properties();
        if (file == null) {
            return props;
        }
        try {
            InputStream in = new FileInputStream(file);
            try {
                props.load(in);
            }
            finally {
                in.close();
            }
        }
        catch (Exception e) {
            Logger.LogError("Unable to read properties file " + file + ": " + e);
        }
        return props;
    }

    /**
     * Adds to <code>primary</code> each key of <code>secondary</code> that
     * it lacks; the values of <code>primary</code> win.
     *
     * @return primary
     */
    public static Properties MergeProperties(Properties primary, Properties secondary) {
        if (secondary != null) {
            Enumeration keys = secondary.propertyNames();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                if (primary.getProperty(key) == null) {
                    primary.setProperty(key, secondary.getProperty(key));
                }
            }
        }
        return primary;
    }

    /**
     * Merges the properties of a file under <code>primary</code>, as
     * {@link #MergeProperties(Properties, Properties)}; a file that does not
     * exist adds nothing.
     *
     * @return primary
     */
    public static Properties MergeProperties(Properties primary, String file) {
        if ((file == null) || !new File(file).exists()) {
            return primary;
        }
        return MergeProperties(primary, GetProperties(file));
    }

    /**
     * Checks the required symbols of <code>props</code> (value starting with
     * <code>?</code>): each one that <code>args</code> lacks is logged as not
     * set and removed from <code>props</code>, so the mark never becomes its
     * value. Nothing is asked: <code>uq</code> declares no members and may be
     * null.
     *
     * @return true when something was added to args, which without a
     *         question to ask is never
     */
    public static boolean GetRequired(Properties args, Properties props, UserQuery uq) {
        Enumeration keys = props.propertyNames();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            if (props.getProperty(key).startsWith(RequiredMark) && (args.getProperty(key) == null)) {
                Logger.LogWarning("Required symbol not set: " + key);
                props.remove(key);
            }
        }
        return false;
    }

    /**
     * Writes the properties to a file, with the header as its comment line.
     * Failure is logged.
     */
    public static void StoreProperties(Properties props, String file, String header) {
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                props.store(out, header);
            }
            finally {
                out.close();
            }
        }
        catch (Exception e) {
            Logger.LogError("Unable to write properties file " + file + ": " + e);
        }
    }
}
