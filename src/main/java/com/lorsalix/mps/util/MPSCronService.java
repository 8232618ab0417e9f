/*
 * Builds a scheduled service from an XML node, labelled by its "name" attribute, then loads its
 * settings through the inherited setFromNode. It is started only when that load succeeded and at
 * least one target was loaded; otherwise it logs why and stays idle.
 */
package com.lorsalix.mps.util;

import com.lorsalix.mps.MPSRetObjInterface;
import com.lorsalix.util.CronService;
import com.lorsalix.util.XMLSupport;

import org.w3c.dom.Node;

public class MPSCronService
    extends CronService
    implements MPSRetObjInterface
{
  public static final String version_string =
      "$Id: MPSCronService.java,v 1.3 2009/10/30 16:54:28 jdoe Exp $";

  protected boolean fIsGood = true;

  public MPSCronService(Node xmlNode)
  {
    super(XMLSupport.GetAttribute(xmlNode, "name", "MPSCronService"));
    setDaemon(true);
    if (!setFromNode(xmlNode)) {
      logError("setFromNode() failure.");
      fIsGood=false;
    }
    if (isGood()) {
      start();
    } else {
      logError("Not good.  Target count: "+targets.size());
    }
  }

  public Object getObject()
  {
    return this;
  }

  /**
   * Good only when setFromNode succeeded and the inherited targets collection holds at least one
   * entry.
   */
  public boolean isGood() {
    return (fIsGood && targets.size()>0);
  }

}
