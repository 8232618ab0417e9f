package com.lorsalix.mps.net;

import com.lorsalix.emerald.message.EmeraldInterface;
import com.lorsalix.util.XMLSupport;

import org.w3c.dom.Node;

/**
 * The <code>EmeraldInterfaceXML</code> class encapsules EmeraldInterface
 * parameters that may be used within other MPSModule object implementation.
 *
 * @see EmeraldInterface EmeraldTransportDescriptor
**/

public class EmeraldInterfaceXML
    extends XMLSupport {

// Constants, etc.

    public static final String version_string =
        "$Id: EmeraldInterfaceXML.java,v 1.4 2008/04/17 22:22:30 rroe Exp $";


// Config element definitions.

    public static final String flush_timeout_XMLTag = "Flush_Timeout";
    /**
     * 120000 ms is two minutes.
     */
    public static final long flush_timeout_default = 120000;
    public static final String flush_timeout_text =
        "The number of milliseconds to wait for output EMERALD interfaces to be flushed "+
        "prior to shutdown.  Optional (default: "+flush_timeout_default+").";

    public static final String interface_name_XMLTag = "Interface_Name";
    public static final String interface_name_text =
        "The name of the EMERALD interface object.  Optional.";

    public static final String interface_kind_XMLTag = "Interface_Kind";
    public static final String[] interface_kind_set = EmeraldTransportDescriptor.InterfaceKinds;
    public static final String interface_kind_text =
        "The kind of the EMERALD interface object.  Optional.";

    public static final String interface_ref_XMLTag = "Interface_Reference";
    public static final boolean interface_ref_default = false;
    public static final String interface_ref_text =
        "Indicates if this object should make an add-reference call to the "+
        "EMERALD interface.  If true, on shutdown, the interface is only shut down "+
        "if there are no more references once this reference is removed.  "+
        "Optional (default is "+interface_ref_default+").";

    public static final String shutdown_clear_XMLTag = "Shutdown_Clear";
    public static final String shutdown_clear_text =
        "A boolean true/false indicating if the interface should clear all "+
        "transports on shutdown.  Optional.";

    public static final String shutdown_timeout_XMLTag = "Shutdown_Timeout";
    public static final String shutdown_timeout_text =
        "The number of milliseconds to wait for output EMERALD interfaces to be flushed "+
        "during shutdown.  Optional.";

    public static final String spec_enforced_XMLTag = "Specifications_Enforced";
    public static final String spec_enforced_text =
        "If any specifications are loaded and this parameter is set "+
        "true, the EmeraldInterface is directed to ensure that all "+
        "messages sent or received conform to a registered message "+
        "specification.  Optional.";

    public static final String spec_resource_list_XMLTag = "Specifications";
    public static final String spec_resource_list_text =
        "The list of resource names containing message specifications.  "+
        "Optional, default is no specifications loaded.";

    public static final String transports_XMLTag = "Transports";
    public static final String transports_text =
        EmeraldTransportDescriptor.TransportsText;


// Config elements.


    public long flush_timeout = flush_timeout_default;

    /**
     * The name of the EmeraldInterface used in the operation of this module,
     * else the default name given to activate, else the XML tag name.
    **/
    public String interface_name = null;

    /**
     * The kind of EmeraldInterface used in the operation of this module,
     * else the kind specified by the implementation.
    **/
    public String interface_kind = null;

    public boolean interface_ref = false;

    protected EmeraldInterface em_iface = null;

    /**
     * If not null, the EmeraldInterface shutdown clear flag for
     * the used interface is set to this value.
     *
     * @see EmeraldInterface#set_shutdown_clear
    **/
    public Boolean shutdown_clear = null;

    /**
     * If not null, the EmeraldInterface shutdown timeout value for
     * the used interface is set to this value.
     *
     * @see EmeraldInterface#set_shutdown_timeout
    **/
    public Long shutdown_timeout = null;

    /**
     * A list of resource names containing message specifications.
     * If not null, the elements of this list are passed to
     * the EmeraldInterface load_spec_set method.
     *
     * @see EmeraldInterface#load_spec_set
    **/
    public String[] spec_resource_list = null;

    /**
     * If not null, the EmeraldInterface specifications enforced flag
     * for the used interface is set to this value.
     *
     * @see EmeraldInterface#set_spec_only
    **/
    public Boolean spec_enforced = null;

    protected String tag_name = null;
    /**
     * Specifies the transport descriptors to be added to the EmeraldInterface
     * object identified by the interface_name field.
    **/
    public EmeraldTransportDescriptor[] transports = null;

    

// Constructors.

    protected EmeraldInterfaceXML() {
        super();
    }
    
    public EmeraldInterfaceXML(Node init_node) {
        this();
        // Default name based on init_node
        tag_name = init_node.getNodeName();
        // tag_name is taken before parsing so it can serve as the last fallback interface name in
        // activate.
        parseInitNode(init_node);
    }

    
// Operational methods.

    public synchronized String get_interface_name() {
        String ret_val = interface_name;
        if(em_iface != null)
            ret_val = em_iface.get_name();
        return ret_val;
    }

    public synchronized EmeraldInterface get_interface() {
        // Activates on first use with no default name or kind, so the tag name becomes the
        // fallback.
        if(em_iface == null)
            activate();
        return em_iface;
    }

    public synchronized int activate() {
        return activate(null,null);
    }

    public synchronized int activate(String default_name, String default_kind) {
        // The name falls back in order: configured name, the caller's default, then the XML tag
        // name. Once set it is kept, so later calls with other defaults do not change it.
        if(interface_name == null)
            interface_name = default_name;
        if(interface_name == null)
            interface_name = tag_name;
        if(interface_kind == null)
            interface_kind = default_kind;
        // An interface already registered under the name is shared; a new one is created only when
        // none is found.
        em_iface = EmeraldInterface.FindInterface(interface_name);
        if(em_iface == null) {
            logInformative("Creating interface: \""+interface_name+
                    "\"");
            em_iface = new EmeraldInterface(interface_name);
        }
        // Each activate call adds another reference when interface_ref is set.
        if(interface_ref)
            em_iface.addReference(this);
        if(shutdown_timeout != null)
            em_iface.set_shutdown_timeout(shutdown_timeout.longValue());
        if(shutdown_clear != null)
            em_iface.set_shutdown_clear(shutdown_clear.booleanValue());
        int i;
        int n;
        int sum;
        if(spec_resource_list != null) {
            sum = 0;
            for(i = 0; i < spec_resource_list.length; i += 1) {
                // Null or empty resource names are skipped and add nothing to the count.
                if(spec_resource_list[i] == null ||
                   spec_resource_list[i].equals("")) {
                    logTrivial("Empty or null element "+i+" skipped.");
                    continue;
                }
                n = em_iface.load_spec_set(spec_resource_list[i]);
                logInformative("Loaded "+n+" specifications from \""+
                        spec_resource_list[i]+"\"");
                sum += n;
            }
            // Enforcement is set only if at least one specification loaded; two resources yielding
            // 0 and 3 give a sum of 3, and the flag is applied.
            if(sum < 1)
                logError("Did not load any specifications from specified resources.");
            else if(spec_enforced != null)
                em_iface.set_spec_only(spec_enforced.booleanValue());
        }
        if(transports != null) {
            // Each descriptor is added with interface_kind, which stays null if it was neither
            // configured nor given as a default.
            for(i = 0; i < transports.length; i += 1)
                transports[i].add(em_iface,interface_kind);
        }
        return em_iface.numTransports();
    }

    public void shutdown() {
        // Must follow activate or get_interface so em_iface is set. A flush_timeout of zero or
        // less skips the flush.
        if(flush_timeout > 0)
            em_iface.flush(flush_timeout);
        boolean do_shutdown = true;
        // With a reference held, the interface is shut down only if delReference reports that none
        // remain.
        if(interface_ref)
            do_shutdown = em_iface.delReference(this);
        if(do_shutdown)
            em_iface.shutdown();
    }
}
