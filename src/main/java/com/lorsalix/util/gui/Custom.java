package com.lorsalix.util.gui;

import com.lorsalix.util.Logger;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JComponent;

/**
 * GUI labels of an application, read from a configuration file in Java properties form
 * (<code>key=label</code>). A key without a label shows as itself.
 */
public class Custom {

    private static String AppName = null;
    private static Properties Labels = new Properties();

    /** Sets the application name, used in messages about the configuration. */
    public static synchronized void SetAppName(String name) {
        AppName = name;
    }

    /**
     * Reads the labels from a properties file, replacing those read before. A missing or unreadable
     * file is logged and leaves no labels, so keys show as themselves.
     */
    public static synchronized void SetConfiguration(String file) {
        Properties labels = new Properties();
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            labels.load(in);
        }
        catch (IOException e) {
            Logger.LogWarning(AppName + ": GUI configuration " + file + " not read (" + e.getMessage()
                    + "), using the keys as labels");
        }
        finally {
            if (in != null) {
                try {
                    in.close();
                }
                catch (IOException e) {
                }
            }
        }
        Labels = labels;
    }

    /** Returns the label of a key, or the key itself when it has none. */
    public static synchronized String Labels(String key) {
        return Labels.getProperty(key, key);
    }

    /**
     * Names a component after its key. A component other than a button or menu item also gets a
     * titled border showing the key's label.
     */
    public static void SetComponent(JComponent component, String key) {
        component.setName(key);
        if (!(component instanceof AbstractButton)) {
            component.setBorder(BorderFactory.createTitledBorder(Labels(key)));
        }
    }
}
