/*
 * Base MPS module for EMERALD stages: it runs a configured list of field monitors over each
 * message and has them log their counts when the stream finishes. Messages arrive either directly
 * or inside a map under message_key. Subclasses such as EmeraldOutputModule call these process
 * methods first. get_monitor_obs lets other code read a monitor's latest counter by field name.
 */
package com.lorsalix.mps.net;

import com.lorsalix.emerald.message.EmeraldMessage;
import com.lorsalix.mps.MPSModule;
import com.lorsalix.mps.MPSSignal_Finished;

import java.util.Map;

import org.w3c.dom.Node;

public class EmeraldProcessModule extends MPSModule {
   public static final String version_string =
      "$Id: EmeraldProcessModule.java,v 1.4 2007/03/14 14:51:26 jdoe Exp $";

   public static final String message_key_XMLTag = "MessageKey";
   public static final String message_key_default = "message";
   public static final String message_key_text =
      "The key name for the EMERALD message.  Optional";

   public static final String monitors_XMLTag = "Monitors";
   public static final String monitors_text =
      "Field value monitors.  Optional, default is none.";

   public String message_key = message_key_default;
   public EmeraldFieldMonitor[] monitors = null;

   protected EmeraldProcessModule() {}

   public EmeraldProcessModule(Node init_node) {
      this();
      processInitNode(init_node);
   }

   /**
    * Returns the first monitor whose field_name matches, or null when none matches or no monitors
    * are configured.
    */
   public synchronized EmeraldFieldMonitor find_monitor(String field_name) {
      EmeraldFieldMonitor ret_val = null;
      if (monitors != null) {
         for (int i = 0; i < monitors.length; ++i) {
            if (monitors[i].field_name.equals(field_name)) {
               ret_val = monitors[i];
               break;
            }
         }
      }
      return (ret_val);
   }

   public synchronized Object get_monitor_obs(String field_name, String what) {
      EmeraldFieldMonitor monitor = find_monitor(field_name);
      Object ret_val = null;
      // what names one or more space-separated attributes of the latest observation; the result is
      // null if the monitor is missing or has seen nothing.
      if (monitor != null) ret_val = monitor.lastObservation(what);
      return (ret_val);
   }

   public synchronized Object process(Map map) {
      Object message = map.get(message_key);
      // A map without an EmeraldMessage under message_key passes through untouched, and the map
      // itself is returned on every path.
      if (message != null) {
         if (message instanceof EmeraldMessage) {
            process((EmeraldMessage)message);
         }
      }
      return (map);
   }

   public synchronized Object process(EmeraldMessage message) {
      if (monitors != null) {
         for (int i = 0; i < monitors.length; ++i) {
            monitors[i].observation(message);
         }
      }
      return (message);
   }

   public synchronized Object process(MPSSignal_Finished finished) {
      if (monitors != null) {
         for (int i = 0; i < monitors.length; ++i) {
            monitors[i].log_observations();
         }
      }
      return (finished);
   }
}
