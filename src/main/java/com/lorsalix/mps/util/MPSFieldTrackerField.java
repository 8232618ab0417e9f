/*
 * Holds one field's summary for one flush interval, filled in by MPSFieldTracker's clear_counts
 * and exposed through ObjectAsMap. toString leaves out zero interval, count, val_count and
 * entropy, so the first interval (number 0) shows no interval, and values is listed only when set.
 */
package com.lorsalix.mps.util;

import com.lorsalix.util.ObjectAsMap;

import java.util.Collection;
import java.util.Iterator;

public class MPSFieldTrackerField
    extends ObjectAsMap
{
  public static final String version_string =
      "$Id: MPSFieldTrackerField.java,v 1.3 2007/05/21 15:43:49 jdoe Exp $";

  public long count;
  public float entropy;
  public String field_name;
  public long interval;
  public Collection values;
  public int val_count;

  public MPSFieldTrackerField() {
    super(0, ObjectAsMap.class);
  }

  public String toString() {
    String ret_val = this.getClass().getName();
    ret_val += "(field_name=\""+field_name+"\"";
    if (interval>0) {
      ret_val += ",interval="+interval;
    }
    if (count>0) {
      ret_val += ",count="+count;
    }
    if (val_count>0) {
      ret_val += ",val_count="+val_count;
    }
    if (entropy>0.0f) {
      ret_val += ",entropy="+entropy;
    }
    if (values!=null) {
      ret_val += ",values=[";
      Iterator iter = values.iterator();
      while (iter.hasNext()) {
        ret_val += " "+iter.next();
      }
      ret_val += " ]";
    }
    ret_val += ")";
    return ret_val;
  }

}
