/*
 * Filters EMERALD messages by identifier against templates fetched from a named
 * EmeraldMessageService. processInitNode resolves the service and turns the configured names into
 * templates held in allowed; isGood holds only once the service was found. process(EmeraldMessage)
 * finds the interface that owns the message's source and asks filter whether to drop the message,
 * returning the message or null. The Map and List overloads wrap that call so the filter can run
 * as an ordinary module on keyed or listed messages.
 */
package com.lorsalix.mps.net;

import com.lorsalix.emerald.message.EmeraldInterface;
import com.lorsalix.emerald.message.EmeraldMessage;
import com.lorsalix.emerald.message.EmeraldMessageSource;
import com.lorsalix.emerald.message.EmeraldTransportOwner;
import com.lorsalix.mps.MPSModule;
import com.lorsalix.mps.MPSServiceProxy;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Node;

/**
 * The <code>EmeraldFilterModule</code> class defines an interface
 * filter that lets through only messages whose identifier matches one
 * of the allowed message templates.  If no templates are configured,
 * all messages are let through.
**/

public class EmeraldFilterModule
    extends MPSModule
    implements EmeraldInputFilter {


// Constants and supporting data.

    public static final String version_string =
        "$Id: EmeraldFilterModule.java,v 1.2 2007/11/05 19:26:21 rroe Exp $";

    /**
     * Attribute name under which process looks up a message's EmeraldMessageSource; a message
     * without it is dropped.
     */
    public static final String MessageAttributeSource = "source";


// Config element definitions.

    public static final String allowed_message_names_XMLTag = "Allowed_Message_Names";
    public static final String allowed_message_names_text =
        "A list of message identifier names residing in the named "+
        "EmeraldMessageService object that identify the messages to be "+
        "allowed by the filter.  Optional " +
        "-- if empty, all messages are allowed.";

    public static final String message_key_XMLTag = "Message_Key";
    public static final String message_key_default = "message";
    public static final String message_key_text =
        "The key field name to use to get the message from a Map passed to the "+
        "process clause when the filter is used as a module.  Optional "+
        "(default: \""+message_key_default+"\").";

    public static final String message_service_name_XMLTag = "Message_Service";
    public static final String message_service_name_text =
        "The MPS service name that is an instance of the EmeraldMessageService "+
        "class.  The message service must contain definitions for the NetQuery "+
        "message definitions.  Required.";

// Config elements.

    public String[] allowed_message_names = null;

    /**
     * Key under which process(Map) expects to find the EmeraldMessage.
     */
    public String message_key = message_key_default;

    public String message_service_name = null;


// Runtime data.

    protected List allowed = new Vector();

    /**
     * Resolved from message_service_name during processInitNode; stays null if the name is absent,
     * unknown, or names an object of another class.
     */
    protected EmeraldMessageService message_service = null;


// Constructors.

    public EmeraldFilterModule() {
        super();
    }

    public EmeraldFilterModule(Node node) {
        this();
        processInitNode(node);
    }


// Module operation methods.

    public synchronized void processInitNode(Node init_node) {
        // Parent parsing fills the config fields first, so the service name and message names read
        // below are the configured ones.
        super.processInitNode(init_node);
        if(message_service_name != null) {
            Object service = MPSServiceProxy.GetServiceModule(message_service_name);
            if(service == null)
                logError(message_service_name_XMLTag+
                         " no service by name: "+message_service_name);
            else if(service instanceof EmeraldMessageService)
                message_service = (EmeraldMessageService)service;
            else
                logError(message_service_name_XMLTag+
                         " not an instance of EmeraldMessageService class: "+service);
            // Clearing the name makes isGood fail, so a module whose service could not be resolved
            // reports itself unusable.
            if(message_service == null)
                message_service_name = null;
            else if(allowed_message_names != null) {
                // When names are given, the list is rebuilt on each init so templates from an
                // earlier configuration do not linger; a name with no template is logged and
                // skipped.
                allowed.clear();
                for(int i = 0; i < allowed_message_names.length; i += 1) {
                    EmeraldMessage template =
                        message_service.getTemplate(allowed_message_names[i]);
                    if(template == null)
                        logError(allowed_message_names_XMLTag+
                                 " Unable to find template for message by name: "+
                                 allowed_message_names[i]+
                                 " from service "+message_service_name);
                    else
                        allowed.add(template);
                }
            }
        }
    }

    public synchronized boolean isGood() {
        return super.isGood() &&
            message_service_name != null;
    }


// Module operation methods.

    public boolean filter(EmeraldMessage message,
                          EmeraldMessageSource source, EmeraldInterface iface) {
        // Returns true to drop the message. ret_val ends false when any template's messageID
        // equals the message's, true when none do, and stays false when allowed is empty, so
        // everything passes. Example: with allowed IDs 3 and 7, message 7 is set true at 3, then
        // matches at 7 and ends false, so it is kept; message 5 ends true and is dropped.
        boolean ret_val = false;
        for(Iterator iter = allowed.iterator(); iter.hasNext(); ) {
            EmeraldMessage template = (EmeraldMessage)iter.next();
            if(template.messageID == message.messageID) {
                ret_val = false;
                break;
            }
            ret_val = true;
        }
        return ret_val;
    }

    public Object process(EmeraldMessage message) {
        EmeraldInterface iface = null;
        EmeraldMessageSource source =
            (EmeraldMessageSource)message.getAttribute(MessageAttributeSource);
        EmeraldTransportOwner owner = null;
        EmeraldMessage ret_val = message;
        if(source != null) {
            owner = source.get_owner();
            // Climbs the transport owner chain until it reaches an EmeraldInterface; if the chain
            // runs out first, iface stays null and the message is dropped below.
            while(owner != null && !(owner instanceof EmeraldInterface))
                owner = owner.get_owner();
            iface = (EmeraldInterface)owner;
        }
        if(source != null && iface != null) {
            boolean filter_it = filter(message,source,iface);
            if(filter_it)
                ret_val = null;
        } else {
            // A message lacking a source or an owning interface is never let through.
            logInformative("Missing message source or interface for ",message);
            ret_val = null;
        }
        return ret_val;
    }

    // To allow module interface, a Map or List may be passed with
    // the message to process under the message key or provided in the
    // List, respectively.  The Map is returned if the message should be
    // allowed; not allowed messages are removed from the List.

    public Object process(Map map) {
        // Returns the same map when its message is kept, and null when the map is null, lacks
        // message_key, or its message is dropped.
        Object ret_val = null;
        if(map != null) {
            EmeraldMessage message = (EmeraldMessage)map.get(message_key);
            if(message == null)
                logError("Key '"+message_key+"' not found in Hashtable."+
                         "  Cannot process.");
            else if(process(message) != null)
                ret_val = map;
        }
        return ret_val;
    }

    public Object process(List list) {
        if(list != null) {
            // Removes dropped messages and maps in place through the iterator, so the list must
            // support removal; null elements and other element types are left as they are, and the
            // same list is returned.
            for(Iterator iter = list.iterator(); iter.hasNext(); ) {
                Object element = iter.next();
                if(element == null) {
                    // skip
                } else if(element instanceof EmeraldMessage) {
                    if(process((EmeraldMessage)element) == null)
                        iter.remove();
                } else if(element instanceof Map) {
                    if(process((Map)element) == null)
                        iter.remove();
                }
            }
        }
        return list;
    }
}
