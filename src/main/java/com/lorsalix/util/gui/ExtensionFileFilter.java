package com.lorsalix.util.gui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter showing directories and files whose name ends with an extension (case
 * ignored).
 */
public class ExtensionFileFilter extends FileFilter {

    private final String ext;
    private final String description;

    /**
     * Constructs a filter.
     *
     * @param ext the name ending to accept, e.g. ".xml"
     * @param description text shown in the chooser
     */
    public ExtensionFileFilter(String ext, String description) {
        this.ext = ext.toLowerCase();
        this.description = description;
    }

    public boolean accept(File f) {
        return f.isDirectory() || f.getName().toLowerCase().endsWith(ext);
    }

    public String getDescription() {
        return description;
    }
}
