package com.lorsalix.mps.util;

import com.lorsalix.mps.MPSServiceProxy;
import com.lorsalix.mps.MPSSignal;
import com.lorsalix.util.Logger;
import com.lorsalix.util.XMLSupport;

import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class links with a blackboard.  If it is able to,
 * it will create a queue on it, keyed by the module name,
 * to hold the objects this module receives.
 */
public class MPSObjectQueue
{
  public static final String version_string =
      "$Id: MPSObjectQueue.java,v 1.1 2009/01/28 01:05:54 asmith Exp $";

  protected static final String _ATTRIB_BLACKBOARD_STR_  = "blackboard";

  protected List         fifoQueue;

  private   String       _moduleName;
  private   boolean      _fIsGood;

  public MPSObjectQueue (Node xmlNode)
  {
    // The "name" attribute is required; it becomes the queue's key on the blackboard.
    Element  element   = (Element)xmlNode;
    Attr     attr      = element.getAttributeNode("name");
    _moduleName        = attr.getValue();

    String bbName = XMLSupport.GetAttribute(xmlNode, _ATTRIB_BLACKBOARD_STR_);
    if (bbName != null) {
      Object   module       =  MPSServiceProxy.GetServiceModule(bbName);

      if (module == null) {                       // if no module, it's bad
        Logger.LogError(_moduleName+ ": Could not find module \""
                       + bbName   + "\"");
      }
      else if (module instanceof Map) {           // if BB is a map
        Map map = (Map) module;
        // An existing list under the same name is reused, so same-named modules share one queue.
        fifoQueue = (List)map.get(_moduleName);   // look for named queue
        if (fifoQueue == null) {
          fifoQueue = new Vector();
          map.put(_moduleName, fifoQueue);
        }
        // Good only when attached to a blackboard. With no blackboard attribute, objects just pass
        // through.
        _fIsGood = true;
      }
      else {
        Logger.LogError(_moduleName+ ": module \""
                       + bbName   + "\" isn't a blackboard");
      }
    }
  }

  public boolean isGood() {
    return _fIsGood;
  }

  public Object process(Vector aVector) {

    if (fifoQueue != null) {              // if connected
      // Locks the list itself, matching consumers that synchronize on the same list, such as
      // MPSMailOutputModule.
      synchronized (fifoQueue) {
        fifoQueue.addAll(aVector);        // add all elements
      }
    }
    // Returned unchanged so downstream modules still receive the input.
    return aVector;
  }
  
    public Object process (Object anObject)
    {
      if (fifoQueue != null) {              // if connected
        synchronized (fifoQueue) {
          fifoQueue.add(anObject);        // add the element
        }
      }
      return anObject;
    }
    
  /**
   * Signals pass through and are never queued.
   */
  public Object process (MPSSignal signal) {
    return signal;
  }

}
