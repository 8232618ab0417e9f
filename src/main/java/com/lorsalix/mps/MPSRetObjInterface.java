package com.lorsalix.mps;

/**  
  An interface for implementers who construct objects
  for which they can return another object such as BasedRetObj.
*/
public interface MPSRetObjInterface
{
///////////////////////////////////////////
// variable definitions
///////////////////////////////////////////

  public static final String version_string = "$Id: MPSRetObjInterface.java,v 1.2 2007/02/08 19:23:22 rroe Exp $";

///////////////////////////////////////////
// public methods
///////////////////////////////////////////

/**  
  The implementer should return its underlying object.
*/
  public Object getObject();

}
