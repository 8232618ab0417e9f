/*
 * Counts how often each distinct value of chosen fields appears in a stream of Map messages, and
 * summarises those counts when a flush signal arrives. process(Map) hands every message to each
 * TrackingEntry, which counts values in a TreeMap of ValueEntry objects. process(MPSSignal)
 * forwards the signal name; on "terminated" or an entry's flush name, that entry builds an
 * MPSFieldTrackerField with totals, entropy and one MPSFieldTrackerValue per value hit in the
 * interval, then resets its counts. Values idle for forget_count flushes in a row are dropped.
 * Results from all entries are collected into one Vector.
 */
package com.lorsalix.mps.util;

import com.lorsalix.mps.MPSModule;
import com.lorsalix.mps.MPSSignal;
import com.lorsalix.util.GeneralCompare;
import com.lorsalix.util.LocalizedText;
import com.lorsalix.util.ObjectParsing;
import com.lorsalix.util.Utilities;
import com.lorsalix.util.XMLSupport;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import org.w3c.dom.Node;

/**
 * A module for tracking field activity in a map message stream.
 */
public class MPSFieldTracker
    extends MPSModule
{

  public static final String version_string =
      "$Id: MPSFieldTracker.java,v 1.5 2007/05/21 22:27:26 asmith Exp $";

  public static final String fields_XMLTag = "Fields";
  public static final String fields_text =
      "The field entries to track from the Map message stream.  Required.";

  public static final String global_forget_count_XMLTag = "GlobalForgetCount";
  public static final int global_forget_count_default = 0;
  public static final String global_forget_count_text = "The global forget"+
      " count indicates how many no-hits flush iterations (unless otherwise"+
      " specified within a field definition) it takes before a value entry is"+
      " trimmed from the list.  A value less than one disables the trim"+
      " operation.  Optional, default is "+global_forget_count_default+".";

  protected static final String process_error_text =
      LocalizedText.Get("process_error_text", "Processing error on field")+
      ": ";

  /**
   * One entry per tracked field; isGood is false while this is null.
   */
  public TrackingEntry[] fields = null;

  /**
   * Read by each TrackingEntry constructor as its forget_count fallback, so it must be set before
   * entries are built; zero or less means values are never forgotten.
   */
  public int global_forget_count = global_forget_count_default;

  /**
   * A class to store entropy window information.  Intended for internal use
   * only.
   */
  public static final class Entropy {
    public float value = 0.0f;
    public int count = 0;
  }

  protected MPSFieldTracker() {
  }

  public MPSFieldTracker(Node init_node) {
    this();
    processInitNode(init_node);
  }

  /**
   * Calls super.isGood() and does some sanity checking on local values.
   */
  public synchronized boolean isGood() {
    // Good only if the base module is good, fields exists, and every entry has a name.
    boolean ret_val = super.isGood();
    ret_val = ret_val && (fields!=null);
    if (ret_val) {
      for (int i=0;i<fields.length;i++) {
        if (!fields[i].isGood()) {
          ret_val = false;
          break;
        }
      }
    }
    return ret_val;
  }

  /**
   * Process a message (Map).
   */
  public synchronized Object process(Map message) {
    // A failing entry is logged and skipped so the remaining entries still see the message; the
    // result is null unless some entry returned output, and the base TrackingEntry.process always
    // returns null.
    Vector ret_val = null;
    for (int i=0;i<fields.length;i++) {
      try {
        Object response = fields[i].process(message);
        if (response!=null) {
          if (ret_val==null) { ret_val = new Vector(); }
          ret_val.add(response);
        }
      } catch (Throwable t) {
        logError(process_error_text+fields[i]);
        logError(t);
      }
    }
    return ret_val;
  }

  /**
   * Process a MPSSignal event.
   */
  public synchronized Object process(MPSSignal sig) {
    // Only the signal name reaches the entries; each entry that flushes adds its
    // MPSFieldTrackerField to the Vector.
    Vector ret_val = null;
    for (int i=0;i<fields.length;i++) {
      try {
        Object response = fields[i].signal(sig.what);
        if (response!=null) {
          if (ret_val==null) { ret_val = new Vector(); }
          ret_val.add(response);
        }
      } catch (Throwable t) {
        logError(process_error_text+fields[i]);
        logError(t);
      }
    }
    return ret_val;
  }

  public TrackingEntry TrackingEntryFactory(Node node) throws Exception {
    return new TrackingEntry(node);
  }

  /**
   * A class for storing individual field tracking information.
   */
  public class TrackingEntry
  {
    protected long count;
    protected Entropy[] entropy;
    protected int entropy_index;
    protected String flush_name;
    protected int forget_count;
    protected long interval;
    protected boolean log_new;
    protected TreeMap map;
    protected String name;
    protected Comparator order_by;
    protected boolean range_only;
    protected boolean sort_by_count;
    protected int val_count;

    public TrackingEntry(Node node) throws Exception {
      // Sizes the ring buffer that keeps per-flush entropy results.
      int entropy_len = XMLSupport.GetIntAttribute(node, "entropy_len",
              1, Integer.MAX_VALUE, 10);
      String ordering = XMLSupport.GetAttribute(node, "order_by");
      // A configured ordering must parse to a Comparator, or construction fails; the TreeMap uses
      // it to decide which values are equal and which are first and last.
      if (ordering!=null) {
        Object obj = ObjectParsing.ObjectFromString(this, ordering);
        if (obj instanceof Comparator) {
          order_by = (Comparator)obj;
        } else {
          throw new Exception("Object not a Comparator: "+ordering);
        }
      } else {
        order_by = new GeneralCompare();
      }
      count = 0;
      entropy = new Entropy[entropy_len];
      entropy_index = 0;
      flush_name = XMLSupport.GetAttribute(node, "flush_name", "flush");
      // A per-field forget_count attribute overrides the global value at construction time.
      forget_count = XMLSupport.GetIntAttribute(node, "forget_count", 
          global_forget_count);
      interval = 0;
      log_new = XMLSupport.GetBoolAttribute(node, "log_new", false);
      map = new TreeMap(order_by);
      // The element's tag name is the key looked up in each message.
      name = node.getNodeName();
      range_only = XMLSupport.GetBoolAttribute(node, "range_only", false);
      sort_by_count = XMLSupport.GetBoolAttribute(node, "sort_by_count", false);
      val_count = 0;
      for(int i=0;i<entropy_len;i++){
        entropy[i] = new Entropy();
      }
    }

    public synchronized boolean isGood() {
      return (name!=null);
    }

    public synchronized Object process(Map message) {
      Object ret_val = null; // nothing to output
      Object value = message.get(name);
      // Messages without the field are ignored and do not add to count.
      if (value!=null) {
        ValueEntry entry = (ValueEntry)map.get(value);
        if (entry==null) {
          map.put(value, ValueEntryFactory(value, message));
        } else {
          entry.update(message);
        }
        // full map range check
        if (range_only && map.size()>2) {
          Object first = map.firstKey();
          Object last = map.lastKey();
          Iterator iter = map.keySet().iterator();
          while (iter.hasNext()) {
            Object key = iter.next();
            if (key!=first && key!=last) {
              iter.remove();
            }
          }
        }
        // global count
        count++;
      }
      return ret_val;
    }

    public synchronized Object signal(String what) {
      Object ret_val = null; // nothing to output
      // Flushing on "terminated" as well as on the configured name reports the last interval when
      // processing ends.
      if (what.equals("terminated") ||
          what.equals(flush_name)) {
        ret_val = clear_counts();
      }
      return ret_val;
    }

    public synchronized Object clear_counts() {
      /*
       * This function also does housekeeping work at the same time.
       */
      MPSFieldTrackerField ret_val = null;
      // With no hits since the last flush, this returns null and does not advance interval, idle
      // counters or the entropy buffer, so values are not aged across empty intervals.
      if (count>0) {
        float fcount = count;
        // Entropy and the distinct-value high-water mark are skipped in range-only mode, where the
        // map holds only the extremes.
        boolean do_entropy = !range_only; // no full entropy checks
        if (do_entropy) {
          // track observed locally
          int cur_size = map.size();
          if (val_count<cur_size) { 
            val_count = cur_size; 
          }
        }
        ret_val = new MPSFieldTrackerField();
        Vector value_set = new Vector();
        ret_val.count = count;
        ret_val.entropy = 0.0f;
        ret_val.field_name = name;
        ret_val.interval = interval;
        ret_val.values = value_set;
        ret_val.val_count = val_count;
        Iterator iter = map.values().iterator();
        while (iter.hasNext()) {
          ValueEntry valent = (ValueEntry)iter.next();
          // Shannon entropy in natural log over value shares; counts 3 and 1 out of 4 give -(0.75
          // ln 0.75 + 0.25 ln 0.25), about 0.562.
          if (do_entropy && valent.count>0) {
            float st_alert_dist = valent.count/fcount;
            ret_val.entropy -= (st_alert_dist*Math.log(st_alert_dist));
          }
          MPSFieldTrackerValue out = valent.clear_counts();
          // put in an ordered list
          if (sort_by_count && out!=null) {
            int len = value_set.size();
            for (int i=0;i<len;i++) {
              MPSFieldTrackerValue temp =
                  (MPSFieldTrackerValue)value_set.get(i);
              if (temp.count<out.count) {
                value_set.add(i, out);
                out = null;
                break;
              }
            }
          }
          if (out!=null) {
            value_set.add(out);
          }
          // forget me now
          if (valent.forget_me()) {
            logInformative("Forgetting about value for "+name+": "+
                valent.value);
            iter.remove();
          }
        }
        if (do_entropy) {
          // Stores this flush's entropy and value count, then wraps the index back to 0 at the end
          // of the buffer.
          entropy[entropy_index].value = ret_val.entropy;
          entropy[entropy_index++].count = value_set.size();
          if (entropy_index>=entropy.length) {
            entropy_index = 0;
          }
        }
        interval++;        // next interval
        count = 0;        // clear the count
        // clear the set in range-only mode
        if (range_only) {
          // Range-only mode starts every interval with an empty map.
          map.clear();
        }
      }
      return ret_val;
    }

    public synchronized String toString() {
      String retVal = getClass().getName() + "@"+hashCode();
      retVal += ": <"+name;
      // forget_count is printed only when it differs from the global default.
      if (forget_count!=global_forget_count) {
        retVal += " forget_count='"+forget_count+"'";
      }
      retVal += " />";
      return retVal;
    }

    protected ValueEntry ValueEntryFactory(Object value, Map message) {
      // Not logged in range-only mode, since the map is emptied at each flush and every value
      // would look new again.
      if (log_new && !range_only) {
        logInformative("New observed value for "+name+": "+value);
      }
      return new ValueEntry(value, message);
    }

    /**
     * Class to handle each individual observed value.
     */
    protected class ValueEntry
    {
      /**
       * Starts at 1 to count the message that created the entry.
       */
      protected long count = 1;
      protected int idle_count = 0;
      /**
       * Stays true until the entry's first report, so the value is marked new in exactly one
       * flush.
       */
      protected boolean is_new;
      protected Object value;

      public ValueEntry(Object value, Map message) {
        this.value = Utilities.DeepClone(value);
        is_new = true;
      }

      public void update(Map message) {
        count++;
      }

      public synchronized MPSFieldTrackerValue clear_counts() {
        MPSFieldTrackerValue out = null;
        // A value hit this interval is reported and its idle count reset; otherwise idle_count
        // grows by one per flush.
        if (count>0) {
          out = new MPSFieldTrackerValue();
          out.value = value;
          out.count = count;
          out.is_new = is_new;
          count = 0;
          idle_count = 0; // clear the idle counter
          is_new = false; // no longer new
        } else {
          idle_count++;
        }
        return out;
      }

      public boolean forget_me() {
        // With forget_count 3, the third flush in a row without hits makes this true; zero or less
        // never forgets.
        return (forget_count>0) && (forget_count<=idle_count);
      }

      public synchronized String toString() {
        return "\""+value.toString()+"\" * "+count;
      }

    }

  }

}
