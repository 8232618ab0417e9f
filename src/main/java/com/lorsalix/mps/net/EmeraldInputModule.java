/*
 * Feeds EMERALD messages received over network transports into the MPS input pipeline. The
 * constructor reads the configuration, defaults the interface name to the module name and, when
 * isGood holds, creates an interface of interface_class reflectively. begin registers this module
 * as the interface's message handler and opens each transport before starting the superclass.
 * Received messages then arrive in dispatch_message, which waits for memory, applies the optional
 * filter and dispatches. read_input only watches for the last transport to close.
 */
package com.lorsalix.mps.net;

import com.lorsalix.emerald.message.EmeraldInterface;
import com.lorsalix.emerald.message.EmeraldMessage;
import com.lorsalix.emerald.message.EmeraldMessageDispatch;
import com.lorsalix.emerald.message.EmeraldMessageSource;
import com.lorsalix.emerald.message.EmeraldNetEvent;
import com.lorsalix.mps.MPSInputModule;

import org.w3c.dom.Node;

public class EmeraldInputModule extends MPSInputModule
                                implements EmeraldMessageDispatch
{
   public static final String version_string =
      "$Id: EmeraldInputModule.java,v 1.13 2007/03/27 18:21:24 jdoe Exp $";

   public static final String input_filter_XMLTag = "Input_Filter";
   public static final String input_filter_text =
      "An EmeraldInputFilter object to perform filtering.  Optional";

   public static final String interface_name_XMLTag = "Interface_Name";
   public static final String interface_name_text =
      "The name of the EMERALD interface object.  Optional";

   public static final String interface_class_XMLTag = "Interface_Class";
   public static final String interface_class_text =
      "The class of the EMERALD interface object.  Optional, " +
      "defaults to com.lorsalix.emerald.message.EmeraldNetEvent.";

   public static final String keep_buffer_XMLTag = "Keep_Buffer";
   public static final boolean keep_buffer_default = false;
   public static final String keep_buffer_text =
      "The keep-encoded-buffers interface setting is a boolean " +
      "flag that tells the EMERALD transport (through the " +
      "EmeraldInterface) to hang on to the encoded message " +
      "extracted from the input buffer in the \"encoded\" " +
      "member of the EmeraldMessage class.  Optional, " +
      "defaults to " + keep_buffer_default + ".";

   public static final String transports_XMLTag = "Transports";
   public static final String transports_text =
      EmeraldTransportDescriptor.TransportsText;

   protected EmeraldInterface input = null;
   public EmeraldInputFilter input_filter = null;
   public String interface_name = null;
   public Class interface_class = EmeraldNetEvent.class;
   public boolean keep_buffer = keep_buffer_default;
   protected long num_filtered = 0;
   public EmeraldTransportDescriptor[] transports = null;

   protected EmeraldInputModule() {}

   public EmeraldInputModule(Node init_node) {
      this();
      processInitNode(init_node);
      if (interface_name == null) interface_name = MPSModule_name;
      // The interface is created only for a valid configuration; otherwise input stays null, and
      // begin, read_input and terminate skip it.
      if (isGood() && (input == null)) {
         input = (EmeraldInterface)
            GetInstanceArgs(interface_class, interface_name);
      }
      // keep_buffer is pushed to the interface only when it is true; otherwise the interface keeps
      // its own setting.
      if ((input != null) && keep_buffer) {
         input.setKeepBuffer(keep_buffer);
      }
   }

   public synchronized void begin() {
      if (input != null) {
         input.addHandler(this);
         // Passes true here, where EmeraldOutputModule passes false when adding its transports.
         for (int i = 0; i < transports.length; ++i) {
            transports[i].add(input, true);
         }
         super.begin();
      }
   }

   /**
    * Reports memory as available; dispatch_message calls super.memory_check itself to hold back
    * incoming messages.
    */
   public boolean memory_check() { return (true); }

   protected void read_input()
      throws Exception
   {
      int nt = 0;
      // With no interface, nt stays 0 and the module terminates at once; otherwise it rechecks
      // every 10 seconds.
      if (input != null) nt = input.numInputTransports();
      // Input arrives through dispatch_message; stop once no transports remain.
      if (nt == 0) {
         terminate();
      } else Thread.sleep(10000);
   }

   protected String thread_status_query() {
      String retVal = super.thread_status_query();
      if (num_filtered > 0) {
         retVal += "," + "filtered=" + num_filtered;
      }
      return retVal;
   }

   public synchronized void terminate() {
      if (input != null) input.shutdown();
      super.terminate();
   }

   public synchronized void dispatch_message(EmeraldMessage message,
                                             EmeraldMessageSource source)
   {
      // Wait for memory to become available, unless shutting down.
      while (!super.memory_check()) {
         // While memory is short the loop retries; a module that is stopping, stopped or removed
         // drops the message with a warning instead of waiting.
         if ((current_state == IMS_Stopping) ||
             (current_state == IMS_Stopped) ||
             (current_state == IMS_Removed))
         {
            logWarning("Lost on shutdown message ", message,
                       " from " + source.get_name());
            return;
         }
      }
      // A true result from the filter rejects the message. Rejections are counted in num_filtered,
      // which thread_status_query appends as ",filtered=N" once it is nonzero.
      if ((input_filter != null) &&
          input_filter.filter(message, source, input))
      {
         logWarning("Rejected message ", message,
                    " from " + source.get_name());
         ++num_filtered;
         return;
      }
      logTrivial("Received message ", message,
                 " from " + source.get_name());
      dispatch(message);
   }

   public synchronized boolean isGood() {
      // Valid only when the superclass agrees, interface_class is EmeraldInterface or a subtype of
      // it, and at least one transport was configured.
      return (super.isGood() &&
              EmeraldInterface.class.isAssignableFrom(interface_class) &&
              (transports != null) && (transports.length > 0));
   }
}
