package com.lorsalix.mps;

/**
 This element has a message dispatch entry point.
*/
public interface MPSDispatcher
{
  /**
   * MPSDispatchNode logs an error for null messages and does not forward them.
   */
  public static final String version_string =
    "$Id: MPSDispatcher.java,v 1.2 2007/02/08 19:23:20 jdoe Exp $";

  /**
   Message dispatch.

   @param
     message			The message.
  */
  public void dispatch(Object message);
}
