/*
 * Sends mail for each string it processes through the inherited SendMail logic, using the parser
 * of the system returned by GetSystemByName(null). A "blackboard" attribute of the form
 * "module:key" can link it to a Map service module whose entry under key is a List of attribute
 * maps. Each message is then paired, first in first out, with one of those maps, which drives the
 * text substitution during sending. The module is good only when the inherited "status" symbol
 * exists and reports 0, and any blackboard link resolves.
 */
package com.lorsalix.mps.util;

import com.lorsalix.mps.MPSServiceProxy;
import com.lorsalix.mps.MessageProcessingSystem;
import com.lorsalix.util.Logger;
import com.lorsalix.util.Utilities;
import com.lorsalix.util.XMLConstants;
import com.lorsalix.util.XMLSupport;
import com.lorsalix.util.expression.SymbolExpr;
import com.lorsalix.util.xse.SendMail;

import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class MPSMailOutputModule
    extends SendMail
    implements XMLConstants
{
  public static final String version_string =
      "$Id: MPSMailOutputModule.java,v 1.8 2009/01/28 01:21:37 asmith Exp $";

  private static final String _ATTRIB_BLACKBOARD_STR_  = "blackboard";
  private static final String _STR_COLON_               = ":";

  protected static final String _SYM_STATUS_STR_  = "status";

  protected List msgQueue = new Vector();
  protected List attribQueue;
  protected Map _attribMap;
  protected boolean _fIsGood;

  public MPSMailOutputModule(Node node)
  {
    super(node,
          MessageProcessingSystem.GetSystemByName(null).get_parser());
    
    SymbolExpr statusSym = getSymbol(_SYM_STATUS_STR_);
    // If the status symbol is missing, _fIsGood stays false and the blackboard attribute is not
    // read.
    if (statusSym != null) {                        // if status is defined
      if (statusSym.rLong != 0) {                   // if an error
        String  errStr;
        if (   statusSym.rString      != null
            && statusSym.rString.length() > 0) {
          errStr =   statusSym.rString
                   + " ("+ statusSym.rLong+ ")";
        }
        else {
          errStr = Long.toString(statusSym.rLong);
        }
        Logger.LogError("MPSMailOutputModule error: "+ errStr);
      }
      else {                                        // else no error
        _fIsGood = true;                            // so de facto good
      }

      String bbString = XMLSupport.GetAttribute(node, _ATTRIB_BLACKBOARD_STR_);
      if (bbString != null) {
        Element  element      = (Element)node;
        // The "name" attribute is read only to label the error messages below; without it, the
        // class name labels them.
        Attr     attr         = element.getAttributeNode("name");
        String   moduleName   = (attr != null) ? attr.getValue() : "MPSMailOutputModule";
        // For "board:alerts", bbName is "board" and the key is "alerts"; a value with no colon
        // leads to the missing-key error.
        String[] tokens       =  bbString .split(_STR_COLON_);
        String   bbName       =  tokens[0];
        Object   module       =  MPSServiceProxy.GetServiceModule(bbName);
        if (module == null) {
          Logger.LogError(moduleName+ ": Could not find module \""
                         + bbName   + "\"");
          _fIsGood = false;
        }
        else if (module instanceof Map) {
          Map map = (Map) module;
          if (tokens.length > 1) {
            // The list is taken from the blackboard as is and never created here, so it must
            // already exist under that key.
            attribQueue = (List) map.get(tokens[1]);
            if (attribQueue == null) {
              Logger.LogError(moduleName+ ": Blackboard does not contain"
                             +" key "    + "\""+ tokens[1]+ "\"");
              _fIsGood = false;
            }
          }
          else {
            Logger.LogError(moduleName+ ": Missing blackboard key");
            _fIsGood = false;
          }
        }
        else {
          Logger.LogError(moduleName+ ": module \""
                         + bbName   + "\" isn't a blackboard");
          _fIsGood = false;
        }
      }
    }
  }

  public boolean isGood() {
    return _fIsGood;
  }

  /**
   * Left empty, which replaces whatever the base class would do at this step.
   */
  protected void initializeSend(Node aNode) {}

  protected String systemSubstitution(String aString) {
    // Uses the attribute map taken with the current message; with no blackboard link it stays
    // null.
    return Utilities.SystemSubstitution(aString, _attribMap);
  }

  protected void sendEMail(String bodyStr) {
    // Send failures are stored through saveStatus instead of reaching the caller.
    try {
      super.sendMail(bodyStr);
    }
    catch (Exception e) {
      saveStatus(e);
    }
  }
  
  public Object process(String aString)
  {
    // Each message waits in msgQueue until an attribute map is available; with two messages queued
    // and one map, only the first is sent and the second waits for a later call.
    if (attribQueue != null) {                      // if linked to blackboard
      msgQueue .add(aString);                       // queue up message
      synchronized (attribQueue) {
        while (   msgQueue  .size() > 0
               && attribQueue.size() > 0) {
          String msgString = (String) msgQueue  .get(0);    // de-queue message
                                      msgQueue  .remove(0); // consume it
          _attribMap       = (Map) attribQueue.get(0);    // get notification
                                      attribQueue.remove(0); // consume it
              
          // The send runs while the attribQueue lock is held, so code locking that list waits
          // until the mail is sent.
          sendEMail(msgString);                              // handle message
        }
      }
    }
    else {
      sendEMail(aString);                           // handle message 
    }
    // The input string is returned unchanged whether it was sent, queued or failed.
    return aString;
  }
  

}
