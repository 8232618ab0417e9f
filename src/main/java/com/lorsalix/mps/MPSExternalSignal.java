package com.lorsalix.mps;

import com.lorsalix.util.SignalHandler;
import com.lorsalix.util.Signaler;
import com.lorsalix.util.SignalerSource;

import org.w3c.dom.Node;

/**
 * The <code>MPSExternalSignal</code> class allows external modules
 * (non-MPS elements) to send signals to the MPS by pushing them out
 * via the <code>Signaler</code> utility.  This allows external Java
 * modules and/or systems that can make a JVM call into the
 * <code>Signaler</code> to transmit state to MPS modules.  Uses
 * <code>SignalHandler</code> to handle the incoming signal.
 *
 * @see MPSModule
 * @see MPSInputModule
 * @see Signaler
 * @see SignalHandler
**/

public class MPSExternalSignal extends MPSInputModule implements SignalHandler {
    public static final String version_string =
	"$Id: MPSExternalSignal.java,v 1.3 2008/05/22 00:14:30 jdoe Exp $";


// Config element definitions.

    /**
     * The "Payload" tag name.  Specifies additional payload elements
     * to be added to the signal.
    **/
    public static final String payload_XMLTag = "Payload";

    /**
     * Additional text property value for "Payload" tag name.
    **/
    public static final String payload_text =
	"Specifies additional payload elements to be added to the signal.  " +
	"Optional.";


    /**
     * The "Regex" tag name.  Specifies the regular expression used to
     * filter external signals.
    **/
    public static final String regex_XMLTag = "Regex";

    /**
     * Additional text property value for "Regex" tag name.
    **/
    public static final String regex_text =
	"Specifies the regular expression used to filter external signals.  " +
	"Optional.";



// Config elements.

    /**
     * Specifies the regular expression used to filter external
     * signals.  It is registered with the <code>Signaler</code> as the
     * pattern of this handler.
    **/
    public String regex;

    /**
     * Specifies additional payload elements to be added to the
     * signal.
    **/
    public Node payload;


// Runtime data.

    private long counter = 0;

// Constructors

    public MPSExternalSignal() {
	super();
	// These defaults are set before processInitNode runs, so the init-node constructor applies
	// configuration on top of them.
	daemon_process = true;
        free_throttle = 0;
	payload = null;
	regex = null;
    }

    public MPSExternalSignal(Node init_node) {
	this();
	processInitNode(init_node);
    }


// Operational methods.

    public synchronized void begin() {
	// Only starts from Initialized or Stopped; calling begin while Running or Suspended does
	// nothing.
	if(current_state == IMS_Initialized ||
	   current_state == IMS_Stopped) {
	    try {
		// State becomes Running before the handler is registered, so a signal delivered as soon as
		// it is added is dispatched rather than ignored. Any failure while registering or starting
		// puts the state back to Stopped.
		current_state = IMS_Running;
		if(isGood()) {
		    Signaler.AddRegexHandler(this,regex);
		    thread_start();
		}
	    } catch (Throwable t) {
		logError(t);
		current_state = IMS_Stopped;
	    }
	}
	return;
    }

    public void terminate() {
	boolean remove = false;
	// The state check and the switch to Stopping happen together under the lock, so only one
	// caller goes on to unregister; unregistering and dispatch run outside the lock.
	synchronized(this) {
	    remove = (current_state == IMS_Running ||
		      current_state == IMS_Suspended);
	    if(remove)
		current_state = IMS_Stopping;
	}
	if(remove) {
	    // Unregistered first so no further signals arrive while the finished signal is dispatched.
	    Signaler.DeleteRegexHandler(this,regex);
	    dispatch(new MPSSignal_Finished(this));
	    synchronized(this) {
		current_state = IMS_Stopped;
		counter++;
	    }
	    thread_stop(counter);
	}
	return;
    }

    public void handleSignal(Object signal,
			     Object source,
			     String pattern,
			     Signaler signaler) {
	String checked_state = getState();
	// Signals arriving in any other state, including Stopping, are logged and dropped, not queued.
	if(checked_state == IMS_Running) {
	    dispatch(new MPSSignal_External(source,signal.toString(),payload));
	    synchronized(this) {
		counter++;
	    }
	} else {
	    logWarning("Module not running: "+checked_state+
		       " ignored signal: "+signal);
	}
	return;
    }

}
