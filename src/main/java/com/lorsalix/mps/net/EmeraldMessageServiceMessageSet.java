/*
 * Contract for message callbacks: the service passes each matching message, with is_static true
 * when the shared template itself is being changed once.
 */
package com.lorsalix.mps.net;

import com.lorsalix.emerald.message.EmeraldMessage;
import com.lorsalix.emerald.message.EmeraldMessageFieldTypes;

public interface EmeraldMessageServiceMessageSet extends EmeraldMessageFieldTypes
    {
    public static final String version_string =
	"$Id: EmeraldMessageServiceMessageSet.java,v 1.1 2007/07/06 20:22:42 jdoe Exp $";
    
    public void setEmeraldMessage(EmeraldMessage message, boolean is_static);
    }
