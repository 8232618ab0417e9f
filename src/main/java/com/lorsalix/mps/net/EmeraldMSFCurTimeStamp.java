/*
 * Fills an EMERALD message field of the timestamp type with a newly constructed EmeraldTimeStamp;
 * for any other field type it leaves the field unchanged and logs an error.
 */
package com.lorsalix.mps.net;

import com.lorsalix.emerald.message.EmeraldMessageField;
import com.lorsalix.emerald.message.EmeraldTimeStamp;
import com.lorsalix.util.Logger;

public class EmeraldMSFCurTimeStamp
    extends Logger
    implements EmeraldMessageServiceFieldSet {

    public static final String version_string =
    "$Id: EmeraldMSFCurTimeStamp.java,v 1.1 2007/07/06 20:22:41 jdoe Exp $";

    public void setEmeraldField(EmeraldMessageField field, boolean isStatic) {
        // Only timestamp fields are set; the value is replaced and the field is marked present.
        if(field.fType == EMFT_TIMESTAMP) {
            field.value = new EmeraldTimeStamp();
            field.isPresent = (field.value != null);
        } else
            logError("Attempt to set current timestamp on "+field);
    }
}
