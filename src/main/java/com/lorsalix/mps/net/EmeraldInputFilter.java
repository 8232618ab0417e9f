/*
 * Declares the hook that EmeraldInputModule calls on each received message before dispatch; a true
 * return rejects the message and counts it.
 */
package com.lorsalix.mps.net;

import com.lorsalix.emerald.message.EmeraldInterface;
import com.lorsalix.emerald.message.EmeraldMessage;
import com.lorsalix.emerald.message.EmeraldMessageSource;

public interface EmeraldInputFilter {
   public static final String version_string =
      "$Id: EmeraldInputFilter.java,v 1.4 2007/02/08 22:10:47 asmith Exp $";

   public boolean filter(EmeraldMessage message,
                         EmeraldMessageSource source,
                         EmeraldInterface emerald_interface);
}
