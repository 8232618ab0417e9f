/*
 * Counts how often each distinct value of one named field appears in EMERALD messages and reports
 * the counts through the inherited log methods. Configuration comes from an XML node:
 * Diagnostic_Level is handled here and other tags go to XMLSupport. observation looks the field up
 * in each message and keys an ObservedValue by the field object in a sorted map, or uses the
 * shared null counter when the field is missing. Each ObservedValue logs itself once, when its
 * count first passes count_trigger. log_observations later reports every counter, and
 * lastObservation reads attributes of the counter touched most recently.
 */
package com.lorsalix.mps.net;

import com.lorsalix.emerald.message.EmeraldMessage;
import com.lorsalix.emerald.message.EmeraldMessageField;
import com.lorsalix.util.LoggerConstants;
import com.lorsalix.util.XMLSupport;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.w3c.dom.Node;

public class EmeraldFieldMonitor extends XMLSupport {
   public static final String version_string =
      "$Id: EmeraldFieldMonitor.java,v 1.8 2007/03/14 16:12:15 jdoe Exp $";

   public static final String count_trigger_XMLTag = "Count_Trigger";
   public static final int count_trigger_default = 0;
   public static final String count_trigger_text =
      "The count threshold when exceeded triggers the diagnostic " +
      "message.  Optional, default is " + count_trigger_default +
      ".";

   public static final String date_format_XMLTag = "Date_Format";
   public static final String date_format_default_string = "yyyy/MM/dd HH:mm:ss z";
   /**
    * Shared prototype; each instance starts from its own clone, so monitors do not share one
    * SimpleDateFormat, which the library does not make thread-safe.
    */
   public static final SimpleDateFormat date_format_default =
      new SimpleDateFormat(date_format_default_string);
   public static final String date_format_text =
      "The date format of the new-field-value reports.  Optional, default is \"" +
      date_format_default_string + "\".";

   public static final String diagnostic_level_XMLTag = "Diagnostic_Level";
   public static final int diagnostic_level_default = LoggerConstants.LOG_SIGNIFICANT;
   public static final String diagnostic_level_text =
      "The diagnostic level of the new-field-value reports.  Optional, " +
      "default is " + diagnostic_level_default + " (" +
      LoggerConstants.LogLevelNames[diagnostic_level_default] + ").";

   public static final String field_name_XMLTag = "Field_Name";
   public static final String field_name_text =
      "The name of the EMERALD field object.  Required.";

   public static final Pattern WSSeparated = Pattern.compile("\\s+");

   public int count_trigger = count_trigger_default;
   public DateFormat date_format = (DateFormat)date_format_default.clone();
   public int diagnostic_level = diagnostic_level_default;
   public String field_name = null;
   /**
    * Counter updated by the most recent observation call; it is null until the first message, then
    * either an entry of observations or null_counter.
    */
   protected ObservedValue last_observation = null;
   protected ObservedValue null_counter = new ObservedValue();
   /**
    * A TreeMap with no comparator orders keys by their compareTo, so fields that compare equal
    * share one counter, and the keys must be mutually comparable.
    */
   protected TreeMap observations = new TreeMap();

   protected EmeraldFieldMonitor() {}

   public EmeraldFieldMonitor(Node init_node) {
      this();
      parseInitNode(init_node);
   }

   /**
    * Returns true when the tag was consumed; a null name, or any tag other than Diagnostic_Level,
    * is handed to the superclass.
    */
   public synchronized boolean setFromNode(Node node, String node_name)
      throws Exception
   {
      if ((node_name != null) &&
          node_name.equals(diagnostic_level_XMLTag))
      {
         diagnostic_level = GetDiagLevelNodeValue(node);
         return true;
      } else return (super.setFromNode(node, node_name));
   }

   public synchronized void log_observations() {
      log_observations(diagnostic_level);
   }

   /**
    * Logs the per-value counters in the map's sorted key order, then the null counter only if at
    * least one message lacked the field.
    */
   public synchronized void log_observations(int level) {
      Iterator iter = observations.values().iterator();
      while (iter.hasNext()) log(level, iter.next());
      if (null_counter.count > 0) log(level, null_counter);
   }

   public synchronized void observation(EmeraldMessage message) {
      try {
         EmeraldMessageField emf = null;
         // Messages lacking the field are counted by null_counter.
         last_observation = null_counter;
         // With no field_name configured, every message is counted as lacking the field.
         if (field_name != null) emf = message.findSubField(field_name);
         if (emf != null) {
            last_observation = (ObservedValue)observations.get(emf);
            if (last_observation == null) {
               last_observation = new ObservedValue(emf);
               observations.put(emf, last_observation);
            }
         }
         // Any exception, including a failed lookup or key comparison, is logged here instead of
         // reaching the caller.
         last_observation.increment();
      } catch (Throwable t) {
         logError("Attempting to monitor message: " + message);
         logError(t);
      }
   }

   public synchronized ObservedValue lastObservation() {
      return (last_observation);
   }

   /**
    * Returns null until a message has been observed; for example, "count last" yields a
    * two-element array holding a Long and a Date.
    */
   public synchronized Object lastObservation(String what_list) {
      Object ret_val = null;
      if (last_observation != null) {
         ret_val = last_observation.get_list(what_list);
      }
      return (ret_val);
   }

   public String dateString(long timestamp) {
      return (dateString(new Date(timestamp)));
   }

   /**
    * Falls back to Date.toString when date_format has been set to null.
    */
   public String dateString(Date timestamp) {
      String ret_val = null;
      if (date_format != null) ret_val = date_format.format(timestamp);
      if (ret_val == null) ret_val = timestamp.toString();
      return (ret_val);
   }

   /**
    * Inner class, so each counter reads the enclosing monitor's count_trigger, diagnostic_level,
    * field_name and formatter at the time of use.
    */
   public class ObservedValue {
      public long count = 0;
      public long first = 0;
      public long last = 0;
      public EmeraldMessageField obs;
      public boolean unlogged;

      public ObservedValue() {
         this(null);
      }

      public ObservedValue(EmeraldMessageField new_obs) {
         obs = new_obs;
         unlogged = true;
      }

      /**
       * With count_trigger 3 the report is logged on the fourth call; with the default of 0 it is
       * logged on the first. first is set only while it is still 0.
       */
      public void increment() {
         ++count;
         last = System.currentTimeMillis();
         if (first == 0) first = last;
         // Report once, when the count first exceeds the trigger.
         if (unlogged && (count > count_trigger)) {
            log(diagnostic_level, this);
            unlogged = false;
         }
      }

      /**
       * A single name returns that attribute's value directly; two or more names return an Object
       * array in the same order.
       */
      public synchronized Object get_list(String what_list) {
         Object ret_val = null;
         String[] whats = WSSeparated.split(what_list);
         if (whats != null) {
            if (whats.length > 1) {
               Object[] array = new Object[whats.length];
               for (int i = 0; i < whats.length; ++i) {
                  array[i] = last_observation.get(whats[i]);
               }
               ret_val = array;
            } else if (whats.length == 1) {
               ret_val = last_observation.get(whats[0]);
            }
         }
         return (ret_val);
      }

      /**
       * Unknown names give null, as do "first" and "last" before any increment, and "value" and
       * "value_string" of the null counter.
       */
      public Object get(String what) {
         Object ret_val = null;
         if (what.equals("field")) {
            ret_val = obs;
         } else if (what.equals("count")) {
            ret_val = new Long(count);
         } else if (what.equals("elapsed")) {
            // Milliseconds between the first and the latest increment; this is 0 both before any
            // increment and after just one.
            ret_val = new Long(last - first);
         } else if (what.equals("first")) {
            if (first > 0) {
               ret_val = new Date(first);
            }
         } else if (what.equals("last")) {
            if (last > 0) {
               ret_val = new Date(last);
            }
         } else if (what.equals("value")) {
            if (obs != null) {
               ret_val = obs.value;
            }
         } else if (what.equals("value_string")) {
            if (obs != null) {
               ret_val = obs.getValueString();
            }
         }
         return (ret_val);
      }

      /**
       * Builds text such as "name <failed-lookup> count=2 from <first> to <last>". A single
       * observation shows " at <time>" instead of a range, and " unlogged" marks counters that
       * never passed the trigger.
       */
      public String toString() {
         String ret_val = "";
         if (obs != null) {
            ret_val = obs.toString();
         } else {
            if (field_name != null) ret_val = field_name + " ";
            ret_val += "<failed-lookup>";
         }
         if (count > 0) {
            ret_val += " count=" + count;
         }
         if (unlogged) {
            ret_val += " unlogged";
         }
         if (first > 0) {
            if (last > first) {
               ret_val += " from " + dateString(first);
               ret_val += " to " + dateString(last);
            } else ret_val += " at " + dateString(first);
         }
         return (ret_val);
      }
   }
}
