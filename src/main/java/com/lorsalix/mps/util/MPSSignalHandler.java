package com.lorsalix.mps.util;

import com.lorsalix.mps.MPSInputModule;
import com.lorsalix.mps.MPSSignal;
import com.lorsalix.util.SignalHandler;
import com.lorsalix.util.Signaler;
import com.lorsalix.util.Utilities;

import java.util.Hashtable;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
* Provides an mps service input stream with signals (i.e., messages) formatted as an MPSSignal object.
* MPSSignalHandler can be setup in an XML initialization file as follows:
* <MPSPipe input="signalHandler" name="my_name" signalFile="/tmp/sigFile" listenPort="9000" listenHost="192.168.x.y" connectPort="9001" connectHost="192.168.z.w">
*     <Weather>advertise</Weather>
*     <Destination regex="weather:*">weatherSpecialHandler</Destination>
* </MPSPipe>
* In the example this defines a signal handler (my_name) that reads signals from
*  "/tmp/sigFile" (signalFile), from listenHost/listenPort and from connectHost/connectPort.
* Each child element registers a handler keyed on its regex attribute, or else on its tag name.
* A received signal is dispatched as an MPSSignal whose payload is a copy of the matching child element.
* @see com.lorsalix.util.Signaler
*/
public class MPSSignalHandler extends MPSInputModule
implements SignalHandler  {
    public static final String  version_string =
            "$Id: MPSSignalHandler.java,v 1.6 2007/02/08 22:10:49 devuser Exp $";

    private static final String _STR_SIGNAL_FILE_ = "signalFile";
    private static final String _STR_LISTEN_HOST_ = "listenHost";
    private static final String _STR_LISTEN_PORT_ = "listenPort";
    private static final String _STR_CONNECT_HOST_ = "connectHost";
    private static final String _STR_CONNECT_PORT_ = "connectPort";
    private static final String _STR_REGEX_ = "regex";

    private static final String _STR_ACTION = "action";
    private static final String _STR_ACT_SEP = ",";
    private static final String _STR_ASEP = "actionSeparator";

    /**
     * A simple class for extracting and accessing action specs
     */
    public class ActionSpecs {
        /**
         * action specs should be extracted and parsed into here
         */
        public String[] actionSpecs = null;

        /**
         * hide my default constructor
         */
        private ActionSpecs() {
        }

        /**
         * Take the action spec and create the actionSpecs
         * @param signal
         * @param moduleName
         */
        ActionSpecs(MPSSignal signal, String moduleName) {

            // The payload is cast to Element, so it must be an element node. actionSpecs stays
            // null when the payload isn't a Node or has no descendant named moduleName.
            if (signal.payload != null && signal.payload instanceof Node) {
                Node payload = (Node) signal.payload;

                NodeList specs = ((Element)payload).getElementsByTagName(moduleName);

                if (specs!=null && specs.getLength()>0) {
                    // Only the first matching descendant is used.
                    Element mySpec = (Element) specs.item(0);
                    String actionStr = mySpec.getAttribute(_STR_ACTION).trim();

                    if (actionStr.length() > 0) {
                        String actionSep = mySpec.getAttribute(_STR_ASEP);
                        if (actionSep.length() == 0) {
                            actionSep = _STR_ACT_SEP;
                        }
                        // String.split treats the separator as a regular expression, so characters
                        // such as "|" or "." need escaping in actionSeparator.
                        actionSpecs = actionStr.split(actionSep);
                        // clean up spec's
                        for (int i=0; i<actionSpecs.length; i++) {
                            actionSpecs[i] = actionSpecs[i].trim();
                        }
                    } else {
                        // no actions given: define empty
                        actionSpecs = new String[0];
                    }
                }
            }
        }

        /**
         * is the indicated spec present, ignoring case
         * @param actionStr the spec to find
         * @return is the spec present
         */
        public boolean hasAction(String actionStr) {
            return hasAction(actionStr, true);
        }

        /**
         * is the indicated spec present
         * @param actionStr the spec to find
         * @param fIgnoreCase true if ignoring case
         * @return is the spec present
         * @see Utilities#FindInList(String[], String, boolean)
         */
        public boolean hasAction(String actionStr, boolean fIgnoreCase) {
            return Utilities.FindInList(actionSpecs, actionStr, fIgnoreCase) != -1;
        }

    }
    /**
    * Hides default constructor
    */
    protected MPSSignalHandler() {
    }

    private String _moduleName;
    private Signaler _signaler;
    private boolean _fIsGood = true;
    private Map _signalMap;

    /**
    * Constructs a given signal-handling input module.
    * @param aNode      XML subtree for this signal handler
    */
    public MPSSignalHandler (Node aNode) {
        daemon_process = true;
        _signaler = new Signaler();
        // all should have attributes
        Element element = (Element) aNode;
        // enforce naming
        _moduleName = _NamedAttribute(element, "name");
        // extensive testing to make sure we have some source
        boolean fHaveSource = false;
        // let us at least have some actual way for information to come in
        String signalFile = _NamedAttribute(element, _STR_SIGNAL_FILE_);
        if (signalFile != null) {
            _signaler.addFileSource(signalFile);
            fHaveSource = true;
        }
        // This is -1 when missing or unparseable. No range check is made, and the listen host may
        // be null.
        int listenPort = _PortAttribute(element, _STR_LISTEN_PORT_);
        if (listenPort != -1) {
            _signaler.addListenSource(listenPort, _NamedAttribute(element, _STR_LISTEN_HOST_));
            fHaveSource = true;
        }
        int connectPort = _PortAttribute(element, _STR_CONNECT_PORT_);
        // A connect source needs both a port and a host. A port without a host is skipped
        // silently.
        if (connectPort != -1) {
            String connectHost = _NamedAttribute(element, _STR_CONNECT_HOST_);
            if (connectHost != null) {
                _signaler.addSocketSource(connectPort, connectHost);
                fHaveSource = true;
            }
        }
        // Without any source, no handlers are registered and the module reports not good.
        if (!fHaveSource) {
            _fIsGood = false;
            logError(_moduleName + ": missing signal source");
            return;
        }
        _signalMap = new Hashtable();
        NodeList children = element.getChildNodes();
        for (int i=0; i<children.getLength(); i++) {
            // Only element children register handlers; text and comment nodes between them are
            // skipped.
            if (children.item(i).getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element aChild = (Element) children.item(i);
            // Register the handler and the payload as a single pair;
            //  We allow for regex to take priority over the tag
            //  name, maybe useless, maybe enhanced accuracy.
            String keyStr;
            String regexStr = _NamedAttribute(aChild, _STR_REGEX_);
            if (regexStr != null) {
                keyStr = regexStr;
                _signaler.addRegexHandler(this, regexStr);
            } else {
                keyStr = aChild.getNodeName();
                _signaler.addHandler(this, keyStr);
            }
            // The map key is the regex or the tag name, so a repeated key replaces the earlier
            // payload. The deep clone detaches the payload from the configuration tree.
            _signalMap.put(keyStr, aChild.cloneNode(true));
        }
    }

    /**
     * Extract a named attribute, null if not present or empty
     * @param element the DOM element to look at
     * @param nameStr the attribute name
     * @return the string representing the value
     */
    private static String _NamedAttribute(Element element, String nameStr) {
        // DOM getAttribute returns "" for an absent attribute, so missing and blank both map to
        // null.
        String attribStr = element.getAttribute(nameStr).trim();
        // does it exist?
            if (attribStr.length() == 0) {
            attribStr = null;
        }
        return attribStr;
    }

    /**
     * convert a port string to int
     * @param element the element with the port
     * @param name the port name
     * @return parsed port number or -1 if unparseable
     */
    private static int _PortAttribute(Element element, String name) {
        String portStr = _NamedAttribute(element, name);
        try {
            if (portStr != null) {
                return Integer.parseInt(portStr);
            }
        } catch (Exception e) {
        }
        return -1;
    }

    /**
     * grab the action specs from the signal, if present
     * @param signal the signal
     * @param moduleName our module name (tag)
     * @return a construct for easy access
     */
    public static ActionSpecs ActionSpecs(MPSSignal signal, String moduleName) {
        // ActionSpecs is an inner class and needs an enclosing instance. A throwaway handler built
        // with the no-argument constructor supplies one and has no sources.
        return (new MPSSignalHandler()).new ActionSpecs(signal, moduleName);
    }

    /**
    * Signals that signal is available for dispatch
    * @param signal an arbitrary payload
    */
    public void handleSignal(Object signal, Object source, String pattern, Signaler signaler) {
        // The pattern is the key given at registration, so it finds the cloned child. The payload
        // is null when no entry matches. The signal itself must be a String.
        MPSSignal mSignal = new MPSSignal(source, (String) signal, _signalMap.get(pattern));
        dispatch(mSignal);
    }

    /**
    * Always attempts to read more input
    */
    protected void read_input() {
        // signals arrive through handleSignal; just wait a while
        try {
            // Input is pushed through handleSignal, so this only idles for 120000 ms, or less if
            // interrupted.
            Thread.sleep(2 * 60 * 1000);
        } catch (InterruptedException e) {
        }
    }

    public boolean isGood() {
        return _fIsGood;
    }
}
