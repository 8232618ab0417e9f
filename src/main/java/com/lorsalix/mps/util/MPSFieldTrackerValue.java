/*
 * Holds one observed value's report for one interval, with its hit count and whether it was first
 * seen in that interval. When the value implements UnwrapField, toString prints what getValue
 * returns instead of the value itself.
 */
package com.lorsalix.mps.util;

import com.lorsalix.util.ObjectAsMap;

public class MPSFieldTrackerValue
    extends ObjectAsMap
{

  public static final String version_string =
      "$Id: MPSFieldTrackerValue.java,v 1.2 2007/05/18 00:00:11 jdoe Exp $";

  public interface UnwrapField {
      public Object getValue();
  }
    
  public Object value;
  public long count;
  public boolean is_new;

  public MPSFieldTrackerValue() {
    super(0, ObjectAsMap.class);
  }

  public String toString() {
    String ret_val = this.getClass().getName();
    ret_val += "(value=";
    if (value instanceof UnwrapField){
      ret_val += ((UnwrapField)value).getValue();
    }
    else{
      ret_val += value;
    }
    if (count>0) {
      ret_val += ",count="+count;
    }
    if (is_new) {
      ret_val += ",new";
    }
    ret_val += ")";
    return ret_val;
  }

}
