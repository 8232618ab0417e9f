package com.lorsalix.util.gui;

import javax.swing.JPanel;

/**
 * A panel named by a label key, set up through {@link Custom#SetComponent}.
 */
public class CommonPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Constructs a panel.
     *
     * @param name the component name and label key
     */
    public CommonPanel(String name) {
        Custom.SetComponent(this, name);
    }
}
