package com.lorsalix.mps;

/** Common inteface for MPS Classes that have
    nodes. The toString method designates the human 
    readable name of the module.
*/

public interface MPSNode
{

  public static final String version_string =
  "$Id: MPSNode.java,v 1.3 2007/03/08 18:50:41 rroe Exp $";

  /**
   * Field prefixes recognised by status_field, as listed in its formats.
   */
  public static final String StatusFieldMember =
  "member:";

  public static final String StatusFieldMethod =
  "method:";

/** Returns the respnse to a call to the nodes for
    the given field.  Fields have a variety of
    formats or specififiers.  Unknown ones
    should return StatForceNoValue

    Formats:
       field - a member variable of the status_data object
       member: -  a member variable of this node
       method: -  a status_data method of this node, that takes no arguments
       anything else - directional member variable of this node
          left-status, right-status, other-status
  */
  public Object status_field(String field);

} // End interface
