/*
 * Passes messages through while dropping a configured percentage at random. Instances can be
 * linked into a named group so that a given message is emitted by at most one of them. Group lists
 * are held in a static table keyed by name; each member registers itself on its first linked
 * message. Each member exposes its last emitted message through previous, which the others compare
 * by reference. Signals clear previous, and the finished signal also logs the drop totals.
 */
package com.lorsalix.mps.util;

import com.lorsalix.mps.MPSModule;
import com.lorsalix.mps.MPSSignal;
import com.lorsalix.mps.MPSSignal_Finished;
import com.lorsalix.util.LocalizedText;
import com.lorsalix.util.Logger;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Random;
import java.util.Vector;

import org.w3c.dom.Node;

public class MPSRandomDrop extends MPSModule {
    public static final String version_string = "$Id: MPSRandomDrop.java,v 1.6 2007/02/08 22:10:49 devuser Exp $";

    public static final String linked_state_XMLTag = "Linked_State";
    public static final String linked_state_text =
	"If the linked-state flag is null, then the module operates its drop criteria independently from all other random-drop modules.  If the linked-state group name is set, then a given message is emitted from at most one of the linked-state modules in the same group.  Optional, default is null (no linking).";

    public static final String percent_drop_XMLTag = "Percent_Drop";
    public static final double percent_drop_default = 50.0;
    public static final double percent_drop_min = 0.0;
    public static final double percent_drop_max = 100.0;
    public static final String percent_drop_text =
	"The percentage of messages to be dropped.  Optional, default: " +
	percent_drop_default + ".";

    public static final String random_seed_XMLTag = "Random_Seed";
    public static final long random_seed_default = 0L;
    public static final String random_seed_text =
	"The seed used for the random number generation.  A value of zero uses the system time at the first message.  Optional, default: " +
	random_seed_default + ".";

    protected static final String finished1_text = LocalizedText.Get("finished1_text", "On termination, dropped") + " ";
    protected static final String finished2_text = " " + LocalizedText.Get("finished2_text", "out of") + " ";
    protected static final String finished3_text = " " + LocalizedText.Get("finished3_text", "messages, percent") + ": ";
    protected static final String new_seed = LocalizedText.Get("new_seed", "Random drop seed") +": ";

    protected static final Hashtable LinkedStateGroups = new Hashtable();
    /**
     * Returns the shared member list for a group name, creating and storing an empty one on first
     * use; the table lock makes concurrent first requests share one list.
     */
    protected static final Vector LinkedStateList(String name) {
	Vector ret_val = null;
	synchronized(LinkedStateGroups) {
	    ret_val = (Vector) LinkedStateGroups.get(name);
	    if(ret_val == null) {
		ret_val = new Vector();
		LinkedStateGroups.put(name, ret_val);
	    }
	}
	return ret_val;
    }

    protected long count_drop = 0;
    protected long count_total = 0;
    
    /**
     * Stays true until this module has added itself to its group list, so it joins only once.
     */
    protected boolean linked_add_me;
    /**
     * Last message this module emitted, or null after a drop or a signal.
     */
    protected Object previous = null;
    protected Random random;

    public String linked_state;
    public double percent_drop;
    public long random_seed;
    
    protected MPSRandomDrop() {
	linked_add_me = true;
	random = null;
	linked_state = null;
	percent_drop = percent_drop_default;
	random_seed  = random_seed_default;
    }

    public MPSRandomDrop(Node init_node) {
	this();
	processInitNode(init_node);
    }

    public synchronized Object process(Object message) {
	Object ret_val = message;

	if(message != null) {
	    ++count_total;
	    // At 100 percent or more, neither the group nor the generator is consulted, and every
	    // message counts as dropped.
	    if(percent_drop >= percent_drop_max) {
		ret_val = null;
		++count_drop;
	    }
	    else {
		if(dispatched(message)) {
		    ret_val = null;
		    // A message already emitted by a group member is removed from the total, so the
		    // reported percentage covers only messages this module decided on.
		    --count_total;
		}
		else if(percent_drop > 0) {
		    if(random == null) {
			if(random_seed == 0) {
			    // A zero seed is replaced by the clock at the first draw and logged, so
			    // configuring that value repeats the run.
			    random_seed = System.currentTimeMillis();
			    Logger.LogInformative(new_seed + random_seed);
			}
			random = new Random(random_seed);
		    }
		    double chance = random.nextDouble() * 100.0;
		    // nextDouble lies in [0,1), so chance is in [0,100); with percent_drop 25, roughly a
		    // quarter of draws are at or below it.
		    if(chance <= percent_drop) {
			++count_drop;
			ret_val = null;
		    }
		}
	    }
	}
	// Recorded after the decision, so a dropped message leaves null here.
	previous = ret_val;

	return ret_val;
    }

    public Object process(MPSSignal sig) {
	// Clearing previous stops a stale reference from matching a later message in linked peers.
	previous = null;
	return sig;
    }

    public Object process(MPSSignal_Finished finished) {
	
	Logger.LogSignificant(finished1_text + count_drop + 
			       finished2_text + count_total +
			       finished3_text + getPercent());
	previous = null;
	return finished;
    }

    public synchronized int getPercent() {
	// Rounds to the nearest whole percent: 3 drops out of 8 gives 300/8 = 37.5, which becomes 38.
	// With no messages, 0/0 is NaN, which Math.round turns into 0.
	return (int) Math.round(((double)(100L * count_drop)) / count_total);
    }
	
    /**
     * Returns true when any member of the group, this module included, currently holds the same
     * object as its previous message.
     */
    protected boolean dispatched(Object message) {
	boolean ret_val = false;
	if(linked_state != null) {
	    Vector list = LinkedStateList(linked_state);
	    synchronized(list) {
		Iterator iter = list.iterator();
		while(iter.hasNext()) {
		    MPSRandomDrop ls_rd = (MPSRandomDrop) iter.next();
		    if(ls_rd.previous == message) {
			ret_val = true;
			break;
		    }
		}
		// A message not yet passed on is claimed under the group lock, so a member checking it at
		// the same time drops it; process then records what this module really emitted.
		if(!ret_val) {
		    previous = message;
		}
		// Registration comes after the scan, so a module's first message is checked only against
		// members that joined earlier.
		if(linked_add_me) {
		    linked_add_me = false;
		    list.add(this);
		}
	    }
	}
	return ret_val;
    }
}
