package com.lorsalix.mps.util;

import com.lorsalix.mps.MPSModule;
import com.lorsalix.mps.MPSSignal;
import com.lorsalix.mps.MPSSignal_Finished;
import com.lorsalix.util.LocalizedText;

import org.w3c.dom.Node;

/**
 * Passes or drops messages by class and caps how many counted messages pass. Checks run in this
 * order: signal handling, bypass, exclude, count list, limit.
 */
public class MPSCountFilterModule extends MPSModule {

    /*
     * Class Members
     */
    // version string
    public static final String version_string = "$Id: MPSCountFilterModule.java,v 1.4 2007/02/08 22:10:48 asmith Exp $";

    public static final String bypass_classes_XMLTag = "Bypass";
    public static final String bypass_classes_text =
        "A list of classes which will bypass the counting logic and always be propagated.  If empty, no messages will bypass counting logic.  Optional.";
    public static final String count_classes_XMLTag = "Classes";
    public static final String count_classes_text =
        "A list of classes for which the counting logic will be applied.  If the list is empty (unspecified) all messages (excluding those from the bypass list) will have the counting logic appliled.  If the list is not empty, then only messages of the specified classes (again will excluding those from the bypass list) will have the counting logic appliled and all others will be dropped.  Optional.";
    public static final String exclude_classes_XMLTag = "Exclude";
    public static final String exclude_classes_text =
        "A list of classes for which the messages will be dropped before the counting logic would be applied.  If the list is empty, the messages are then further filtered by the count class list.  Optional.";
    public static final String count_limit_XMLTag = "Limit";
    public static final long count_limit_min = 0;
    public static final long count_limit_default = 0;
    public static final String count_limit_text =
        "The threshold limit after which count-class messages are discarded.  A value of zero disables the threshold discard (though the class-based inclusion/exclusion filtering is still applied).  Optional, default is 0.";
    public static final String limit_what_XMLTag = "LimitWhat";
    public static final String limit_what_default = "limit";
    public static final String limit_what_text =
        "When an MPSSignal message is received whose \"what\" member matches the specified string, the counter is set to the limit, causing the discard of all subsequent messages.  Optional, default is \"limit\".";
    public static final String reset_what_XMLTag = "ResetWhat";
    public static final String reset_what_default = "reset";
    public static final String reset_what_text =
        "When an MPSSignal message is received whose \"what\" member matches the specified string, the counter is reset to zero.  Optional, default is \"reset\".";

    protected static final String finished1_text =
        ": "+LocalizedText.Get("finished1_text", "On termination, messages propagated")+": ";
    protected static final String finished2_text =
        " "+LocalizedText.Get("finished2_text", "discarded")+": ";


    /*
     * Instance Members
     */
    public Class [] bypass_classes = null;
    /**
     * count is what the limit tests. counter_propagated and counter_discarded are totals for the
     * final report only, and a reset signal does not clear them.
     */
    protected long count = 0;
    public Class [] count_classes = null;
    public long count_limit = count_limit_default;
    protected long counter_discarded = 0;
    protected long counter_propagated = 0;
    public Class [] exclude_classes = null;
    public String limit_what = limit_what_default;
    public String reset_what = reset_what_default;


    /*
     * Constructors
     */
    /**
     * Trivial NOOP Constructor.<br><br>
     */
    public MPSCountFilterModule() {
        super();
    }


    /**
     * Constructor which immediately initializes its settings from a given
     * DOM node.<br><br>
     * @param init_node a DOM Node describing the XML initialization
     * parameters.
     */
    public MPSCountFilterModule(Node init_node) {
        this();

        processInitNode(init_node);

    }


    /*
     * Methods
     */

    /**
     * Overrides the MPSModule (public) method.  Processes information on
     * termination.<br><br>
     * @param message the MPSSignal_Finished message
     * @return the MPSSignal_Finished message
     */
    public synchronized Object process(MPSSignal_Finished message) {
        // Reports the totals. The Finished message itself is returned unchanged and not counted.
        logSignificant(
            this+finished1_text+
            counter_propagated+finished2_text+
            counter_discarded);

        return(message);
    }


    /**
     * Overrides the MPSModule (public) method.  The main processing
     * method for this module.
     * @param message the message to possibly log
     * @return the message
     */
    public synchronized Object process(Object message) {
        // Null is returned as null and added to neither total.
        if (message == null) { return(null); }

        // reset or set count on signal
        if (message instanceof MPSSignal) {
            MPSSignal msignal = (MPSSignal) message;

            if (msignal.isWhat(reset_what)) {
                count = 0;
            }

            // This check follows the reset check, so a signal matching both strings leaves count
            // at the limit. With count_limit 0 it has no effect, since the limit is off.
            if (msignal.isWhat(limit_what)) {
                count = count_limit;
            }

        }

        // get message class
        Class mclass = message.getClass();

        // manage bypass and exclusion
        if (ClassInList(bypass_classes,mclass)) {
            // Bypass is tested before exclude, so a class in both lists always passes. Bypassed
            // messages never touch count.
            counter_propagated++;
            return(message);
        }

        if (ClassInList(exclude_classes,mclass)) {
            counter_discarded++;
            return(null);
        }

        // manage count class list
        if (count_classes != null) {
            // Only a null list means every class is counted. A non-null list, even of length zero,
            // drops every class not in it.
            if (!ClassInList(count_classes,mclass)) {
                counter_discarded++;
                return(null);
            }
        }

        // manage count
        if (count_limit > 0) {
            // With count_limit 3, the first three counted messages pass and raise count to 3.
            // Every later one is dropped until a reset signal sets count back to 0.
            if (count >= count_limit) {
                counter_discarded++;
                return(null);
            }

            count++;
        }

        // pass on ...
        counter_propagated++;
        return(message);
    }


    /** A small convenience method to test the class of a message against
     * a list of classes.
     * @param ca the class array to test for
     * @param mclass the message class to test
     * @return whether the message class is in the class array
     */
    public static boolean ClassInList(
        /*@ nullable @*/ Class [] ca,
        Class mclass)
    {
        if (ca != null) {
            for (int i=0;i<ca.length;i++) {
                // isAssignableFrom lets subclasses match a listed superclass or interface. A null
                // array matches nothing.
                if (ca[i].isAssignableFrom(mclass)) {
                    return(true);
                }
            }
        }

        return(false);
    }
};
