package com.lorsalix.mps;

import java.util.Date;

/** General purpose signal with the school of 
    thought that an insititantious object 
    transfer should be involved with each generation.
*/

public class MPSSignal
{
///////////////////////////////////////////
// class definitions
///////////////////////////////////////////

  public static final String version_string =
  "$Id: MPSSignal.java,v 1.5 2007/02/08 22:10:48 jdoe Exp $";

///////////////////////////////////////////
// variable definitions
///////////////////////////////////////////

  /** The payload is optional additional data
      to transmit with the signal.
  */
  public Object payload;

  /** The source is optional source object
      of the signal.
  */
  public Object source;

  /** The what can be used in grouping sets
      of signals.  It is caller miss/user
      dependant.
  */
  public String what;

  /** The date of the signal's creation */
  public Date when;

///////////////////////////////////////////
// constructor and destructor
///////////////////////////////////////////

  public MPSSignal()
  {
    this(null, null, null);
  }

  public MPSSignal(Object source)
  {
    this(source, null, null);
  }

  public MPSSignal(Object source, String what)
  {
    this(source, what, null);
  }

  public MPSSignal(Object source, String what, Object payload)
  {
    this.payload = payload;
    this.source = source;
    this.what = what;
    // Every constructor ends here, so each signal gets its creation time.
    when = new Date();
  }

///////////////////////////////////////////
// access
///////////////////////////////////////////

  /** Returns whether this signal is the
      specified "what" method.  Handles
      the test obj being null and the this
      object what being null.
  */
  public synchronized boolean isWhat(String test)
  {
    // Reference equality covers two nulls and identical strings. After that, a null what matches
    // nothing, and equals returns false for a null test.
    if (what == test)
      return true;
    else if (what == null)
      return false;
    else
      return what.equals(test);
  }

  public synchronized String toString()
  {
    // Null fields are left out, so new MPSSignal() prints only the class name and when.
    String retVal = getClass().getName() + "(";
    if (source != null)
      retVal += " source=" + source;
    if (what != null)
      retVal += " what=" + what;
    if (when != null)
      retVal += " when=" + when;
    if (payload != null)
      retVal += " payload=" + payload;
    return retVal + " )";
  }

} // End class
