package com.lorsalix.mps.net;

import com.lorsalix.emerald.message.EmeraldInterface;
import com.lorsalix.emerald.message.EmeraldParsing;
import com.lorsalix.emerald.message.EmeraldTransportServer;
import com.lorsalix.emerald.message.EmeraldTransportSocket;
import com.lorsalix.emerald.net.EmeraldTransportAnon;
import com.lorsalix.emerald.net.IdiotProxy;
import com.lorsalix.emerald.net.TinyTLSAnonWrapper;
import com.lorsalix.util.Utilities;
import com.lorsalix.util.XMLSupport;

import org.w3c.dom.Node;

/**
 * A base class for describing an input/output transport.<br><br>
 * See also: EmeraldInterface
 */

public class EmeraldTransportDescriptor extends XMLSupport {

    /*
     * Class Members
     */
    // version string
    public static final String version_string = "$Id: EmeraldTransportDescriptor.java,v 1.10 2007/03/27 18:21:24 jdoe Exp $";

    public static final String Transport_file    = "file";
    public static final String Transport_file_in = "file_in";
    public static final String Transport_server  = "server";
    public static final String Transport_socket  = "socket";
    public static final String Transport_string  = "transport";

    /** The interface kinds: "input" adds transports as inputs, "output" as outputs. */
    public static final String[] InterfaceKinds = {"input", "output"};

    /** A descriptive string describing the TransportText XML element */
    public static final String TransportText =
        /*@ non_null @*/
        "A given EMERALD transport is described by "+
        "an XML element whose tag name is one of:"+Utilities.LineSeparator+
        "  \""+Transport_string+"\" for a transport specified with a "+
        "\"spec\" attribute for transport parameters."+Utilities.LineSeparator+
        "  \""+Transport_file+"\" for an output file, with a "+
        "\"name\" attribute for the file name and an optional "+
        "\"append\" (boolean value) attribute to append to the file."+
        Utilities.LineSeparator+
        "  \""+Transport_file_in+"\" for an input file, with a "+
        "\"name\" attribute for the file name and an optional "+
        "\"live\" (boolean value) attribute for live files."+
        Utilities.LineSeparator+
        "  \""+Transport_server+"\" to listen for connections, with a "+
        "\"port\" attribute. Optional attributes are \"host\" (bind "+
        "name/address), \"quit_after\" (inbound connection count limit), "+
        "\"socket_factory\" (Class constructor string wrapping ServerSocket), "+
        "and \"socket_wrapper\" (Class constructor string that wraps Socket)."+
        Utilities.LineSeparator+
        "  \""+Transport_socket+"\" to make a connection, with both "+
        "\"host\" and \"port\" attributes.  Optional \"socket_wrapper\" "+
        "(Class constructor string that wraps Sockets) attribute."
        ;

    /** A descriptive string describing the TransportsText XML element
     */
    public static final String TransportsText =
        /*@ non_null @*/
        "The list of EMERALD input transports to add to the interface object.  "+
        "At least one required.  The transports are a list of XML elements.  "+
        TransportText;

    /*
     * Instance Members
     */
    public /*@ nullable @*/ String    transport_type;
    public /*@ nullable @*/ String    name;
    public int                    port;
    public int		quit_after;
    public /*@ nullable @*/ String    socket_factory;
    public /*@ nullable @*/ String    socket_wrapper;


    /*
     * Constructors
     */

    /**
     * Create an EmeraldTransportDescriptor, in an "unspecified" state.
     */
    public EmeraldTransportDescriptor() {
        // register symbolic class name aliases
        EmeraldParsing.AddClassNameAlias(
            "Anon",
            EmeraldTransportAnon.class);
        // Every construction registers the aliases again.
        EmeraldParsing.AddClassNameAlias(
            "AnonTLS",
            TinyTLSAnonWrapper.class);
        EmeraldParsing.AddClassNameAlias(
            "AnonSSL",
            IdiotProxy.class);

        // install in unspecified state
        transport_type = null;
        name           = null;
        port           = 0;
        quit_after   = 0;
        socket_factory = null;
        socket_wrapper = null;
    }


    /**
     * Create an EmeraldTransportDescriptor, parsed from an XML Node.  This
     * constructor may "throw" an Exception if the DOM tree is not of the
     * correct format.
     * @param node the DOM Node with which to pare the describing fields.
     */
    public EmeraldTransportDescriptor(Node node) throws Exception {
        // The no-arg constructor runs first so the class aliases are registered and every field
        // starts unset. Fields a tag does not read stay null or 0.
        this();

        String node_name = node.getNodeName();

        if (node_name.equals(Transport_string)) {

            //find transport format

            transport_type = Transport_string;

            // For the generic transport the spec string is kept in name and handed unchanged to
            // addTransport().
            name =  RequiredAttribute(
                node,
                "spec");

        } else if (node_name.equals(Transport_file)) {

            transport_type = Transport_file;

            name = RequiredAttribute(
                node,
                "name");

            boolean append = GetBoolAttribute(
                node,
                "append",
                false);

            // For output files the port field doubles as the append flag: 1 when append is true, 0
            // otherwise. add() tests port>0.
            port = append ? 1 : 0;

        } else if (node_name.equals(Transport_file_in)) {

            transport_type = Transport_file_in;

            name = RequiredAttribute(
                node,
                "name");

            boolean live = GetBoolAttribute(
                node,
                "live",
                false);

            // For input files the port field doubles as the live flag: 1 when live is true, 0
            // otherwise. add() tests port>0.
            port = live ? 1 : 0;

        } else if (node_name.equals(Transport_server)) {
            transport_type = Transport_server;

            // Server ports must lie in 1..65535. The host attribute is optional.
            port = RequiredIntAttribute(
                node,
                "port",
                1,
                65535);

            name = GetAttribute(
                node,
                "host");

	    // The current quit_after (0 from the no-arg constructor) is the default, so it stays 0
	    // when the attribute is absent. toString() shows it only when positive.
	    quit_after = GetIntAttribute(
		node,
		"quit_after",
		quit_after);

            // MyGetAttribute turns an empty attribute into null, so socket_factory="" is treated
            // like no attribute and left out of toString().
            socket_factory = MyGetAttribute(
		node,
		"socket_factory");

            socket_wrapper = MyGetAttribute(
                node,
                "socket_wrapper");

        } else if (node_name.equals(Transport_socket)) {
            transport_type = Transport_socket;

            name = RequiredAttribute(
                node,
                "host");
            // Unlike the server case, the socket port has no range check here, and host is
            // required.
            port = GetIntAttribute(
                node,
                "port");

            socket_wrapper = MyGetAttribute(
                node,
                "socket_wrapper");

        } else {
            // Tag names are matched case-sensitively, and any other name rejects the element.
            throw (
                new Exception(
                    "Invalid transport tag: "+
                    node_name));
        }
    }

    /** A convenience routine to do a GetAttribute, but returning null if it's
     * an empty string.
     * @param node DOM Node to extract the attribute from
     * @param attribute_name the name of the attribute to get
     */
    public static String MyGetAttribute(Node node, String attribute_name) {
        String retVal = GetAttribute(node,attribute_name);

	if (retVal != null && retVal.equals("")) {
	    retVal = null;
	}

	return(retVal);
    }


    /*
     * Methods
     */

    /**
     * Add this TransportDescription to an EmeraldInterface.
     * @param ei the EmeraldInterface to add our transport to
     * @param is_input whether this should be an input or output transport
     */
    public synchronized void add(EmeraldInterface ei, boolean is_input) {
        // Output files are refused as inputs and input files as outputs. The mismatch is logged as
        // a warning and nothing is added.
        if (is_input) {
            // transport_type is compared by identity here and in toString(). That works only
            // because it is always assigned one of the Transport_* constants. A value built from a
            // parsed string would match no branch.
            if (transport_type == Transport_file) {
                logWarning(
                    "Ignoring non-input "+this+" to "+
                    ei.get_name());
                return;
            }
        } else {
            if (transport_type == Transport_file_in) {
                logWarning(
                    "Ignoring input "+this+" to "+
                    ei.get_name());
                return;
            }
        }

        // Any Throwable raised while adding is logged, not rethrown, so one failing transport does
        // not propagate to the caller.
        try {
            logInformative(
                "Adding "+this+" to "+
                ei.get_name());

            if (transport_type == Transport_string) {
                ei.addTransport(name);
            } else if (transport_type == Transport_file) {
                ei.addOutputFile(name,(port>0));
            } else if (transport_type == Transport_file_in) {
                ei.addInputFile(name,(port>0));
            } else if (transport_type == Transport_server) {
                EmeraldTransportServer ets = ei.addListener(port,name);
		// These settings are pushed to the listener before activate() is called.
		ets.set_quit_after(quit_after);
                ets.set_socket_maker(socket_factory);
                ets.set_socket_wrapper(socket_wrapper);
                ets.activate();
            } else if (transport_type == Transport_socket) {
                EmeraldTransportSocket ets = ei.addConnectionFactory(
                    name,
                    port,
                    socket_wrapper);
                ets.activate();
            }
        } catch (Throwable t) {
            logError(
                "add failure for "+this);
            logError(t);
        }
    }

    /**
     * Add this TransportDescription to an EmeraldInterface by interface kind.
     * @param ei the EmeraldInterface to add our transport to
     * @param kind "input", "output", or null for the transport's own direction
     */
    public synchronized void add(EmeraldInterface ei, String kind) {
        if (kind == null) {
            add(ei, transport_type != Transport_file);
        } else {
            add(ei, kind.equals("input"));
        }
    }


    /** A convenient method to allow a readable descriptive string for this
     * EmeraldTransportDescriptor.
     * @return a short one line textual description
     */
    public synchronized String toString() {
        String retVal = "EmeraldTransport("+transport_type+",";

        if (transport_type == Transport_string) {
            retVal += "spec=\""+name+"\"";
        } else if ((transport_type == Transport_file) ||
                   (transport_type == Transport_file_in)) {
            retVal += "name="+name;
        } else if (transport_type == Transport_server) {
            retVal += "port="+port;
            if(name != null) {
                retVal += ",host="+name;
            }
	    if (quit_after > 0) {
		retVal = retVal + ",quit_after=" +
		    quit_after;
	    }
        } else if (transport_type == Transport_socket) {
            retVal += "host="+name+
                ",port="+port;
        }

        // Only server elements set socket_factory, so it appears only for them.
        if (socket_factory != null) {
            retVal += ",socket_factory="+socket_factory;
        }

        if (socket_wrapper != null) {
            retVal += ",socket_wrapper="+socket_wrapper;
        }

        return (retVal+")");
    }
};
