/*
 * Maps thrown exceptions to one of six handling actions according to their class. Entries pair an
 * action name with a Throwable subclass and are added either from strings such as
 * "pass:java.io.IOException" or directly by class. get_action then picks the entry whose class is
 * the nearest superclass of the thrown object's class, and falls back to log when none matches. A
 * per-class cache of ignore and log results speeds up repeat lookups, and every add and every
 * clear empties it.
 */
package com.lorsalix.mps;

import com.lorsalix.util.Logger;
import com.lorsalix.util.Utilities;

import java.util.Enumeration;
import java.util.Hashtable;

public class MPSThrownActions{
    public static final String version_string =
        "$Id: MPSThrownActions.java,v 1.5 2007/02/08 22:10:48 devuser Exp $";

    public static final String
        MTA_ignore    = "ignore",
        MTA_log       = "log",
        MTA_pass      = "pass",
        MTA_terminate = "terminate",
        MTA_shutdown  = "shutdown",
        MTA_exit      = "exit";

    public static final String [] MTA_ActionList = new String [] {
            MTA_ignore,
            MTA_log,
            MTA_pass,
            MTA_terminate,
            MTA_shutdown,
            MTA_exit };

    /**
     * Matches case-insensitively and returns the shared constant from MTA_ActionList rather than
     * the caller's string, so get_action can compare results by reference; an unknown name yields
     * null.
     */
    public static String ActionFromName (String name)
    {
        for (int i=0; i<MTA_ActionList.length; i++)
            if (MTA_ActionList [i].equalsIgnoreCase (name))
                return MTA_ActionList [i];
        return null;
    }

    /**
     * Counts superclass steps from from up to to and ignores interfaces:
     * Distance(RuntimeException, Throwable) is 2 by way of Exception, the same class gives 0, and
     * -1 means to is not an ancestor of from.
     */
    public static int Distance (Class from, Class to)
    {
        int retVal = 0;

        Class cur_class = from;
        while (cur_class != null) {
            if (cur_class == to)
                return retVal;

            ++retVal;
            cur_class = cur_class.getSuperclass ();
        }
        return -1;
    }

    /**
     * A null table yields log, the same default that get_action uses when no entry matches.
     */
    public static synchronized String GetAction (MPSThrownActions thrown_actions, Throwable t)
    {
        String retVal = MTA_log;
        if (thrown_actions != null)
            retVal = thrown_actions.get_action (t);
        return retVal;
    }


    private class ActionEntry {
        String action;
        Class on_what;
        ActionEntry (String action, Class on_what)
        {
            this.action = action;
            this.on_what = on_what;
        }
    }

    /**
     * Keyed by Class, so there is at most one entry per class; a second registration for the same
     * class replaces its action.
     */
    private Hashtable actions = new Hashtable ();
    // Looked-up results by exact class; emptied whenever an action is registered.
    private Hashtable cache = new Hashtable ();

    public MPSThrownActions ()
    { }

    public MPSThrownActions (String list)
    {
        this ();
        add_actions (list);
    }

    public synchronized void add_actions (String list)
    {
        String [] slist = list.split (",");
        if (slist == null)
            return;
        for (int i=0; i<slist.length; i++)
            add_action (slist [i]);
    }

    /**
     * Splits at the first colon into an action and a class name, as in
     * "terminate:java.lang.Error". With no colon the action applies to Throwable, which covers
     * every thrown object that has no nearer entry. When the class lookup yields null, the error
     * is logged and the entry is dropped.
     */
    public synchronized void add_action (String action_entry)
    {
        String action = action_entry;
        Class on_what = Throwable.class;

        int ix = action_entry.indexOf (':');
        if (ix >= 0) {
            action = action_entry.substring (0, ix);
            String cname = action_entry.substring (ix + 1);
            on_what = Utilities.ClassFromName (cname);
            if (on_what == null) {
                Logger.LogError ("Unable to translate name into class: " + cname);
                return;
            }
        }
        add_action (action, on_what);
    }

    public synchronized void add_action (String action, Class on_what)
    {
        String action_use = ActionFromName (action);
        if (action_use == null) {
            Logger.LogError ("Unknown action string: " + action);
            return;
        }

        if (Distance (on_what, Throwable.class) < 0) {
            Logger.LogError ("Class does not derive from Throwable: " + on_what.getName ());
            return;
        }

        // A new or changed entry can alter the nearest match for classes already cached, so the
        // cache is discarded before the table changes.
        cache.clear ();
        ActionEntry ae = (ActionEntry) actions.get (on_what);
        if (ae != null) {
            ae.action = action_use;
            return;
        }

        actions.put (on_what, new ActionEntry (action_use, on_what));
    }

    public synchronized String get_action (Throwable t)
    {
        Class tClass = t.getClass ();
        // Do a quick lookup first, in case we've looked this one up before.
        ActionEntry ae = (ActionEntry) cache.get (tClass);
        if (ae != null)
            return ae.action;

        String retVal = MTA_log;

        // Only a strictly nearer ancestor replaces the current choice, and each class in the chain
        // sits at its own distance, so ties cannot occur. An exact match at distance 0 cannot be
        // beaten, so the scan stops there. Example: with entries Throwable→log and Exception→pass,
        // an IOException is 2 steps from Throwable and 1 from Exception, so pass wins.
        int distance = Integer.MAX_VALUE;
        Enumeration elements = actions.elements ();
        while (elements.hasMoreElements ()) {
            ae = (ActionEntry) elements.nextElement ();
            int how_far = Distance (tClass, ae.on_what);
            if (how_far < 0)
                continue;
            if (how_far >= distance)
                continue;
            retVal = ae.action;
            if (how_far == 0)
                break;
            distance = how_far;
        }

        // Cache it for quick lookup in the future.
        if (retVal == MTA_ignore
            || retVal == MTA_log)
            cache.put (tClass, new ActionEntry (retVal, tClass));
        return retVal;
    }

    public synchronized void clear () { actions.clear (); cache.clear (); }
}
