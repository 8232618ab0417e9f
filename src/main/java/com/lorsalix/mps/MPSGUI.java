/*
 * Swing frame that lets a user pick an XML file, approve running it, change the log level, or
 * close or exit, while another thread blocks on it. The main thread calls waitForLoad and then
 * waitForRun; both show the frame and wait on this object's monitor. Menu clicks reach
 * actionPerformed on the event thread, which calls unblockWait to record a new state string,
 * dispose the frame unless the state is Run, and notifyAll. The shared state and xml_file fields
 * are the hand-off between the two threads.
 */
package com.lorsalix.mps;

import com.lorsalix.util.Logger;
import com.lorsalix.util.LoggerConstants;
import com.lorsalix.util.Signaler;
import com.lorsalix.util.gui.CommonPanel;
import com.lorsalix.util.gui.Custom;
import com.lorsalix.util.gui.ExtensionFileFilter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Properties;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

/**
 * <p>The graphical interface.</p>
 */

public class MPSGUI extends JFrame
    implements ActionListener, MPSConstants, LoggerConstants
{

    private static final long serialVersionUID = 7280072364269679745L;
    
    public static final String
	version_string =
	    "$Id: MPSGUI.java,v 1.6 2007/02/08 22:10:47 jdoe Exp $";
    
    /* MPSGUI-specific states */
    public static final String
	StateInitialized = "Initialized",
	StateLoad = "Load",
	StateRun = "Run",
	StateClose = "Close",
	StateShutdown = "Shutdown",
	StateExit = "Exit"; 

    /**
     * Holds one of the State constants; it is compared with == throughout, so only those constants
     * may be assigned.
     */
    protected String state;
    protected JMenuItem
	file_open, file_load, file_run, file_close, file_exit;
    /**
     * One item per entry of LogLevelNames; an item's index is the level number passed to the
     * logger.
     */
    protected JMenuItem[] diag_levels;
    /**
     * A disabled menu used only to show the chosen file's name in the menu bar.
     */
    protected JMenu xml_label;
    protected JMenuBar menubar;
    protected CommonPanel panel;
    protected File xml_file;
    protected Properties cmd_args, xml_args;
    /**
     * Created on the first Open and then reused, so later dialogs keep its current directory.
     */
    protected JFileChooser xml_chooser;
    
    /**
     * <p>Constructor.  This builds the GUI widgets.</p>
     */

    public MPSGUI(File xml_file, Properties cmd_args, Properties xml_args) {
	super("Message Processing System");
	populate_GUI(xml_file, cmd_args, xml_args);
    }

    /**
     * <p>Constructs and intializes GUI widgets.</p>
     */

    private void populate_GUI(File xml_file,
			      Properties cmd_args, Properties xml_args) {
	// xml_file must be non-null: its name labels the menu bar below and its parent directory seeds
	// the file chooser.
	this.xml_file = xml_file;
	this.cmd_args = cmd_args;
	this.xml_args = xml_args;

	state = StateInitialized;
	menubar = new JMenuBar();
	xml_chooser = null;

	JMenu menu = new JMenu("File");
	file_open = addMenuItem(menu, "File.open");
	file_load = addMenuItem(menu, "File.load");
	file_run = addMenuItem(menu, "File.run");
	file_close = addMenuItem(menu, "File.close");
	file_exit = addMenuItem(menu, "File.exit");
	menubar.add(menu);

	menu = new JMenu("DiagLevel");
	diag_levels = new JMenuItem[ LogLevelNames.length ];
	for (int i = 0; i < diag_levels.length; i++) {
	    diag_levels[i] =
		addMenuItem(menu, "DiagLevel." + LogLevelNames[i]);
	}
	// Runs after every level item exists, since set_diag_level walks the whole array.
	set_diag_level(Logger.LogGetLevel());
	menubar.add(menu);

	xml_label = new JMenu(xml_file.getName());
	xml_label.setEnabled(false);
	menubar.add(xml_label);

	setJMenuBar(menubar);

	panel = new CommonPanel("main_panel");
	setContentPane(panel);

	pack();
    }

    /**
     * <p>Pops up GUI asking for XML file and then waits for
     * user to say something.</p>
     */

    public synchronized File waitForLoad() {
	waitForStateChange();
	return xml_file;
    }
    
    /**
     * <p>Pops up GUI asking if XML file is okay while we are still in
     * the initialized or load state.</p>
     */
    
    public synchronized void waitForRun() {
	// Skips waiting when a click already moved the state on; e.g. Load pressed during waitForLoad
	// sets Run, so this returns at once.
	if ((state == StateInitialized) || (state == StateLoad)) {
	    waitForStateChange();
	}
    }
    
    public void actionPerformed(ActionEvent e) {
	Object source = e.getSource();

	if (source == file_exit) {
	    unblockWait(StateShutdown);
	} else if (source == file_close) {
	    unblockWait(StateClose);
	} else if (source == file_load) {
	    // Load fixes the file by disabling Open and Load, but leaves Run enabled.
	    file_open.setEnabled(false);
	    file_load.setEnabled(false);
	    unblockWait(StateRun);
	} else if (source == file_run) {
	    file_run.setEnabled(false);
	    file_open.setEnabled(false);
	    file_load.setEnabled(false);
	    unblockWait(StateRun);
	} else if (source == file_open) {
	    get_xml_file();
	} else {
	    // Any other source should be a level item; the matching index becomes the new level.
	    for (int i = 0; i < diag_levels.length; i++) {
		if (source == diag_levels[i]) {
		    set_diag_level(i);
		    return;
		}
	    }

	    /*
	     * We should never get here
	     */

	    Logger.LogWarning("Unknown event: " + e + " on " + source + " for "
			      + this);
	}
    }

    /* ********************************************************************** */
    /* ********************************************************************** */
    /* ********************************************************************** */
    
    /*
     * Non-public methods
     */

    protected JMenuItem addMenuItem(JMenu menu, String resource) {
	return addMenuItem(menu, resource, true);
    }

    protected JMenuItem addMenuItem(JMenu menu, String resource, boolean active) {
	JMenuItem retVal = new JMenuItem(Custom.Labels(resource));
	Custom.SetComponent(retVal, resource);
	retVal.setEnabled(active);
	// Every item routes to actionPerformed, which tells them apart by object identity.
	retVal.addActionListener(this);
	menu.add(retVal);
	return retVal;
    }

    /**
     * <p>Waits for the state to change.</p>
     */

    protected synchronized void waitForStateChange() {
	show();

	try {
	    // Woken by notifyAll in unblockWait; an interrupt is swallowed and the state is checked as
	    // it stands.
	    wait();
	} catch (InterruptedException e) {
	}

	// Exit is reached only when unblockWait maps Shutdown while still Initialized; the process
	// then ends from the waiting thread.
	if (state == StateExit) {
	    Logger.LogSignificant("Exiting by GUI request.");
	    System.exit(0);
	}
    }

    /**
     * <p>Wakes up the main thread.</p>
     */
	
    protected synchronized void unblockWait(String new_state) {
	// Before any file is approved, Shutdown becomes Exit (quit the process) and Close becomes Run
	// (proceed with the current file); later, Shutdown dispatches SIG_Shutdown and Close only
	// closes the window.
	if (state == StateInitialized) {
	    if (new_state == StateShutdown) {
		new_state = StateExit;
	    }
	    
	    if (new_state == StateClose) {
		new_state = StateRun;
	    }
	}

	state = new_state;
	// Run keeps the window open for a later Close or Exit; every other state disposes it.
	if (state != StateRun) {
	    get_rid_of_it();
	}
	if (state == StateShutdown) {
	    Signaler.DispatchSignal(SIG_Shutdown, this);
	}

	notifyAll();
    }

    /**
     * <p>Hides and disposes of the window.</p>
     */

    protected void get_rid_of_it() {
	// Separate try blocks so a failure in hide still lets dispose run.
	try {
	    hide();
	} catch (Throwable e) {
	    Logger.LogWarning(e);
	}

	try {
	    dispose();
	} catch (Throwable e) {
	    Logger.LogWarning(e);
	}
    }

    /**
     * <p>Sets the diagnostic level.</p>
     */

    protected void set_diag_level(int level) {
	// The current level's item is disabled so it cannot be chosen again; e.g. level 2 disables
	// item 2 and enables all others.
	for (int i = 0; i < diag_levels.length; i++) {
	    diag_levels[i].setEnabled(i != level);
	}

	Logger.LogSetLevel(level);
    }

    /**
     * <p>Get an XML file name from the user.</p>
     */

    protected void get_xml_file() {
	if (xml_chooser == null) {
	    xml_chooser = new JFileChooser();
	    ExtensionFileFilter eff =
		new ExtensionFileFilter(".xml",
					"XML (eXtended Markup Language) files");
	    xml_chooser.setFileFilter(eff);

	    // The starting directory comes from the file held when the chooser is first built.
	    File parent_dir = xml_file.getParentFile();
	    if (parent_dir != null) {
		xml_chooser.setCurrentDirectory(parent_dir);
	    }
	}

	int retVal = xml_chooser.showOpenDialog(this);
	// On cancel or error the previous file and label stay unchanged.
	if (retVal == JFileChooser.APPROVE_OPTION) {
	    xml_file = xml_chooser.getSelectedFile();
	    xml_label.setText(xml_file.getName());
	}
    }
}
