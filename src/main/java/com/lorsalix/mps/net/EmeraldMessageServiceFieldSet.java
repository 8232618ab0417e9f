/*
 * Contract for field callbacks: the service passes each matching named field, with is_static true
 * when the template's own field is being changed once.
 */
package com.lorsalix.mps.net;

import com.lorsalix.emerald.message.EmeraldMessageField;
import com.lorsalix.emerald.message.EmeraldMessageFieldTypes;

public interface EmeraldMessageServiceFieldSet extends EmeraldMessageFieldTypes
    {
    public static final String version_string =
	"$Id: EmeraldMessageServiceFieldSet.java,v 1.1 2007/07/06 20:22:42 jdoe Exp $";
    
    public void setEmeraldField(EmeraldMessageField field, boolean is_static);
    }
