package com.lorsalix.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up user-visible text by key. Keys are global. Text comes from the optional resource bundle
 * "MPSText" on the class path; without it, or without the key, the given default is returned.
 */
public class LocalizedText {

    private static ResourceBundle Bundle = null;

    static {
        try {
            Bundle = ResourceBundle.getBundle("MPSText");
        }
        catch (MissingResourceException e) {
            Bundle = null;
        }
    }

    /**
     * Returns the text for key, or dflt when there is none. Never throws.
     */
    public static String Get(String key, String dflt) {
        if (Bundle != null) {
            try {
                return Bundle.getString(key);
            }
            catch (RuntimeException e) {
                // fall back to the default
            }
        }
        return dflt;
    }
}
