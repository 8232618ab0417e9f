package com.lorsalix.mps;

/* Source Class for sending time as source objects
   into the processing queue of targets
*/

public class MPSSignal_Timer
       extends MPSSignal
{
///////////////////////////////////////////
// class definitions
///////////////////////////////////////////

  public static final String version_string =
  "$Id: MPSSignal_Timer.java,v 1.3 2007/02/08 19:23:22 rroe Exp $";

///////////////////////////////////////////
// constructor
///////////////////////////////////////////

  public MPSSignal_Timer(Object source, String what, Object payload)
  {
    // All three values pass through unchanged, and when is stamped at construction.
    super(source, what, payload);
  }

} // End class
