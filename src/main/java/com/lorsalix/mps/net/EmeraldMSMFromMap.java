package com.lorsalix.mps.net;

import com.lorsalix.emerald.message.EmeraldMessage;
import com.lorsalix.emerald.message.EmeraldMessageField;
import com.lorsalix.util.Logger;

import java.util.Map;

/**
 * <P>
 * Flexable EmeraldMessageServiceMessageSet replacement.  Users can supply their
 * own a Map and this class will update the values in an EmeraldMessage base on
 * the name (Map key) of a EmeraldMessageField supplied by
 * the user via setEmeraldMessage.  
 * </P>
 */
public class EmeraldMSMFromMap extends Logger
    implements EmeraldMessageServiceMessageSet {
  
  public static final String version_string = 
      "$Id: EmeraldMSMFromMap.java,v 1.2 2007/07/22 22:12:06 alee Exp $";

  protected Map map = null;
  
  public EmeraldMSMFromMap() {}
  
  public EmeraldMSMFromMap(Map map) {
    this.map = map;
  }
  
  /**
   * Set the values in the message fields from the map associated with this instance
   * of this class.
   */
  public void setEmeraldMessage(EmeraldMessage message, boolean isStatic) {
    // Nothing can be filled without fields or without map entries, so the message is left as it
    // is.
    if (message.fields == null || map == null || map.size() <= 0) return;
    
    set_fields(message.fields);
  }
  
  /**
   * Fields must not be null. A field with no name, no matching key or a null mapped value keeps
   * its current value.
   */
  public void set_fields(EmeraldMessageField[] fields) {
    for (int i = 0; i < fields.length; i++) {
      if (fields[i].name != null) {
        Object value = map.get(fields[i].name);
        if (value != null) {
          // A value the field rejects is logged and skipped, so the remaining fields are still
          // set.
          try {
            fields[i].setValue(value);
          } catch (Throwable t) {
            logError("Failure to set " + fields[i] + " from " + value);
            logError(t);
          }
        }
      }
      // A vector field holds a nested array of fields; recurse into it.
      if (fields[i].fType == EMFT_VECTOR
          && fields[i].value != null
          && fields[i].value instanceof EmeraldMessageField []) {
        set_fields((EmeraldMessageField []) fields[i].value);
      }
    }
  }
  
}
