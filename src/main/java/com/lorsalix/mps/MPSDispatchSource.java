package com.lorsalix.mps;

/**
 This element has dispatch ability.
*/
public interface MPSDispatchSource extends MPSNode
{
  /**
   * MPSDispatchNode.removeFromParents calls delDispatcher to detach itself from each parent.
   */
  public static final String version_string =
    "$Id: MPSDispatchSource.java,v 1.3 2007/02/08 19:23:20 jdoe Exp $";

  /**
   Delete a dispatcher.

   @param
     dispatcher			The dispatcher.
  */
  public void delDispatcher(MPSDispatcher dispatcher);
}
