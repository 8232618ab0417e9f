/*
 * Sends each EMERALD message out through an EmeraldInterface after the inherited field monitors
 * have observed it. The constructor builds the interface under interface_name, which defaults to
 * the module name, and attaches every configured transport only when isGood holds. A finished
 * signal makes the monitors log, then flushes pending output for up to flush_timeout milliseconds
 * and shuts the interface down within shutdown_timeout. query_transport reads a status item from
 * one transport by index.
 */
package com.lorsalix.mps.net;

import com.lorsalix.emerald.message.EmeraldInterface;
import com.lorsalix.emerald.message.EmeraldMessage;
import com.lorsalix.emerald.message.EmeraldTransport;
import com.lorsalix.mps.MPSSignal_Finished;

import org.w3c.dom.Node;

public class EmeraldOutputModule extends EmeraldProcessModule {
   public static final String version_string =
      "$Id: EmeraldOutputModule.java,v 1.13 2007/03/30 21:55:37 jdoe Exp $";

   public static final String flush_timeout_XMLTag = "Flush_Timeout";
   public static final long flush_timeout_default = 120000;
   public static final String flush_timeout_text =
      "The number of milliseconds to wait for output EMERALD " +
      "interfaces to be flushed prior to shutdown.  Optional " +
      "(default: " + flush_timeout_default + ").";

   public static final String interface_name_XMLTag = "Interface_Name";
   public static final String interface_name_text =
      "The name of the EMERALD interface object.  Optional";

   public static final String shutdown_timeout_XMLTag = "Shutdown_Timeout";
   public static final long shutdown_timeout_default = 180000;
   public static final String shutdown_timeout_text =
      "The number of milliseconds to wait for output EMERALD " +
      "interfaces to be flushed during shutdown.  Optional " +
      "(default: " + shutdown_timeout_default + ").";

   public static final String transports_XMLTag = "Transports";
   public static final String transports_text =
      EmeraldTransportDescriptor.TransportsText;

   public long flush_timeout = flush_timeout_default;
   public String interface_name = null;
   protected EmeraldInterface output = null;
   public long shutdown_timeout = shutdown_timeout_default;
   public EmeraldTransportDescriptor[] transports = null;

   protected EmeraldOutputModule() {}

   public EmeraldOutputModule(Node init_node) {
      this();
      processInitNode(init_node);
      if (interface_name == null) interface_name = MPSModule_name;
      if (isGood()) {
         output = new EmeraldInterface(interface_name);
         for (int i = 0; i < transports.length; ++i) {
            transports[i].add(output, false);
         }
      }
   }

   public synchronized boolean isGood() {
      return (super.isGood() && (transports != null) &&
              (transports.length > 0));
   }

   public synchronized Object process(EmeraldMessage message) {
      // The monitors see the message first. Send failures are only logged, and the message is
      // returned either way, so the pipeline continues.
      super.process(message);
      try {
         int num = output.sendMessage(message);
         // A return of 0 is treated as the message reaching no transport.
         if (num == 0) {
            logError("Message not dispatched to any transports: ", message);
         }
      } catch (Throwable t) {
         logError("Attempting to send message: " + message);
         logError(t);
      }
      return (message);
   }

   public synchronized Object process(MPSSignal_Finished finished) {
      super.process(finished);
      // A flush_timeout of 0 or less skips the flush, but the interface is still shut down.
      if (flush_timeout > 0) output.flush(flush_timeout);
      output.shutdown(shutdown_timeout, false);
      return (finished);
   }

   public synchronized Object query_transport(Number index, String item) {
      // Converts the index with intValue, so 1.7 selects transport 1.
      return (query_transport(index.intValue(), item));
   }

   public synchronized Object query_transport(int index, String item) {
      Object ret_val = null;
      EmeraldTransport et = output.getTransport(index);
      // Returns null when no transport exists at that index.
      if (et != null) ret_val = et.transport_status(item);
      return (ret_val);
   }
}
