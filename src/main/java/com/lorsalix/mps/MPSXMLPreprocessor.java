/*
 * Validates the element structure of an MPS job document after the base generator has parsed it,
 * and turns each module declaration into an MPSXMLModule held in an ordered map. _processMPSNode
 * walks the tree recursively through _processMPSChildren. It gives every node a copy of its
 * parent's _MPSXMLNodeContext, holding the parent's kind and the enclosing module's name and
 * class, and these drive both the nesting checks and the scoped lookups in resolveString. At each
 * module element it resolves the attributes, loads the class, finds a constructor, sets enable and
 * registers the module. Service-Module requires lists and Flow inputs lists are then linked
 * through addChild against modules already in the map, so whatever they name must appear earlier
 * in document order, and the base class's _errorCount, reset per module element, decides each
 * module's enable value and name.
 */
package com.lorsalix.mps;

import com.lorsalix.util.OrderedMap;
import com.lorsalix.util.XMLFileGenerator;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Relies on base-class state and helpers: _rootNode is where the walk starts, _errorCount the
 * running error tally, _symbolFactory the symbol table, and _errPrint, _errPrintln and
 * _debugPrintln the output.
 */
public class MPSXMLPreprocessor extends com.lorsalix.util.XMLFileGenerator
{
    public static final String version_string =
        "$Id: MPSXMLPreprocessor.java,v 1.15 2007/04/06 22:52:20 devuser Exp $";

    private static final String _MPS_JOB_ = "MPS-Job";
    private static final String _MODULES_ = "Modules";

    public static final String _INPUT_MODULE_ = "Input-Module";
    public static final String _PROCESSING_MODULE_ = "Processing-Module";
    public static final String _SERVICE_MODULE_ = "Service-Module";

    public static final String _NAME_ATTRIB_ = "name";
    public static final String _CLASS_ATTRIB_ = "class";
    public static final String _ENABLE_ATTRIB_ = "enable";

    public static final String _TRUE_STR_ = "true";
    public static final String _FALSE_STR_ = "false";

    public static final String _REQUIRES_ = "requires";
    /**
     * Any character other than a letter, digit or underscore separates names, so "a, b" splits
     * into "a", "" and "b", and the empty piece is skipped by the loop that reads it; a name
     * containing a hyphen can therefore not be listed as one name.
     */
    public static final String _REQUIRES_SEP_STR_ = "[^a-zA-Z0-9_]";

    private static final String _FLOW_ = "Flow";
    private static final String _INPUTS_ = "inputs";
    /**
     * Same separator rule as requires, applied to the inputs attribute of a Flow reference.
     */
    private static final String _INPUTS_SEP_STR_ = "[^a-zA-Z0-9_]";

    /**
     * Node kinds are numbered 0 to 8 in declaration order; a context's parentNodeID holds one of
     * them, and 0 appears only for the document root, whose context comes from dupContext(null).
     */
    public static final int _EMPTY_NODE_ID_ = 0;
    private static final int _MPS_JOB_ID_ = _EMPTY_NODE_ID_ + 1;
    private static final int _MODULES_ID_ = _MPS_JOB_ID_ + 1;
    public static final int _INPUT_MODULE_ID_ = _MODULES_ID_ + 1;
    public static final int _PROCESSING_MODULE_ID_ = _INPUT_MODULE_ID_ + 1;
    public static final int _SERVICE_MODULE_ID_ = _PROCESSING_MODULE_ID_ + 1;
    private static final int _FLOW_ID_ = _SERVICE_MODULE_ID_ + 1;
    private static final int _OTHER_NODE_ID_ = _FLOW_ID_ + 1;

    /**
     * Elements accepted by isReservedNode get this kind; they are allowed under MPS-Job, Modules
     * and Flow, and pass unchecked inside modules and unknown elements.
     */
    private static final int _RESERVED_NODE_ID_ = _OTHER_NODE_ID_ + 1;

    private static final String _MPS_XML_PROPS_STR_ = "MPSXML.properties";
    /**
     * Module classes are loaded by name through this class's own loader, so they must be visible
     * to it.
     */
    private static ClassLoader _ClassLoader =
        MPSXMLPreprocessor.class.getClassLoader();
    /**
     * Constructor signatures tried in this order for each module class: first (Node), then
     * (NodeList).
     */
    private static final Class[] _CONSTRUCTOR_NODE_ARGS_ =
        new Class[] { org.w3c.dom.Node.class };
    private static final Class[] _CONSTRUCTOR_NODELIST_ARGS_ =
        new Class[] { org.w3c.dom.NodeList.class };

    /**
     * Registered modules in walk order, keyed by declared name or, for a missing or repeated name,
     * by the generated "$_error" name; replaced at the start of each parse.
     */
    private OrderedMap _moduleNames;
    /**
     * Maps a class name to its Class for classes that loaded and passed the abstract, interface
     * and public checks; never cleared, so a later parse reuses them without repeating those
     * checks.
     */
    private Hashtable _classRefs;

    public MPSXMLPreprocessor()
    {
        _moduleNames = new OrderedMap();
        _classRefs = new Hashtable();
        // Installs the MPS symbol factory in the base class's _symbolFactory, the table
        // resolveString reads values from.
        _symbolFactory = new _MPSXMLFGExprFactory(this);
    }

    /**
     * Per-node scope used while walking the document: the enclosing
     * module's name and class, the parent node's type, and the keys
     * tried during the last failed resolution.
     */
    protected class _MPSXMLNodeContext {
        String moduleNameStr;
        String classNameStr;

        int parentNodeID;

        /**
         * Qualified keys from the last failed resolveString call, null where no module or class
         * name was in scope; dupContext does not copy them, so each node starts without them.
         */
        String fullStr;
        String fullClassStr;
    }

    /**
     * Copies the module scope and parent kind for a child node; a null context, as passed for the
     * root, yields an empty scope with parentNodeID 0, so the root is checked as the document
     * container.
     */
    protected _MPSXMLNodeContext dupContext(_MPSXMLNodeContext oldContext) {
        _MPSXMLNodeContext newContext = new _MPSXMLNodeContext();

        if (oldContext != null) {
            newContext.moduleNameStr = oldContext.moduleNameStr;
            newContext.classNameStr = oldContext.classNameStr;

            newContext.parentNodeID = oldContext.parentNodeID;

        } else {
            newContext.moduleNameStr = null;
            newContext.classNameStr = null;

            newContext.parentNodeID = _EMPTY_NODE_ID_;
        }

        return newContext;
    }

    /**
     * Expression factory whose yyerror sends each message to Logger.LogError.
     */
    protected static class _MPSXMLFGExprFactory
                                        extends _XMLFGExprFactory {
        protected _MPSXMLFGExprFactory(MPSXMLPreprocessor preprocessor) {
            super(preprocessor);
        }

        public void yyerror(String message) {
            com.lorsalix.util.Logger.LogError(message);
        }
    } // end inner class _MPSXMLFGExprFactory

    /**
     * Allows support for resolving references from both the module name
     * and class name.
     *
     * @param keyStr the key with which to resolve.
     * @param appObj the node context.
     *
     * @return the literal value on successful resolution or <code>null</code>
     * for a failed resolution.
     */
    protected String resolveString(String keyStr, Object appObj) {
        // Example: inside module "reader" with class "app.Reader", key "dir" is looked up as
        // "reader:dir", then "app.Reader:dir", then "dir"; the first non-null value wins, so
        // module settings override class settings and both override global ones.
        _MPSXMLNodeContext nodeContext = (_MPSXMLNodeContext)appObj;
        String fullStr = null;
        String fullClassStr = null;
        String symStr = null;

        // Try "module:key", then "class:key", then the bare key.
        if (nodeContext.moduleNameStr != null) {
            fullStr =
                new StringBuffer().append(nodeContext.moduleNameStr).append(":")
                .append(keyStr).toString();
            symStr = _symbolFactory.getValue(fullStr);
        }

        if ((symStr == null) &&
             (nodeContext.classNameStr != null)) {
                fullClassStr =
                    new StringBuffer().append(nodeContext.classNameStr).append(":")
                    .append(keyStr).toString();
                symStr = _symbolFactory.getValue(fullClassStr);
            }

        if (symStr == null) {
            symStr = _symbolFactory.getValue(keyStr);

            // Remember the qualified keys for resolutionError().
            if (symStr == null) {
                nodeContext.fullStr = fullStr;
                nodeContext.fullClassStr = fullClassStr;
            }
        }

        return(symStr);
    }

    /**
     * Reports the keys tried for a failed resolution.
     *
     * @param keyStr the key which caused the failure.
     * @param appObj the node context.
     */
    protected void resolutionError(String keyStr, Object appObj) {
        // Example: after the failed lookup above it prints reader failed to resolve "$reader:dir",
        // "$dir", or "$app.Reader:dir", listing the keys in a different order from the lookup;
        // with a class but no module name it prints Failed to resolve "$dir" or "$app.Reader:dir".
        _MPSXMLNodeContext nodeContext = (_MPSXMLNodeContext)appObj;

        if (nodeContext == null) {
            _errPrintln("Failed to resolve \"$" + keyStr + "\"");

        } // end if
        else {
            if (nodeContext.moduleNameStr != null) {
                _errPrint(nodeContext.moduleNameStr +
                          " failed to resolve \"$");

            } // end if
            else {
                _errPrint("Failed to resolve \"$");

            } // end if-else

            if (nodeContext.fullStr != null) {
                _errPrint(nodeContext.fullStr + "\"");

                if (nodeContext.fullClassStr == null) {
                    _errPrintln(" or \"$" + keyStr + "\"");

                } // end if
                else {
                    _errPrintln(", \"$" + keyStr + "\", or \"$" +
                                nodeContext.fullClassStr + "\"");

                } // end if-else

            } // end if
            else if (nodeContext.fullClassStr == null) {
                _errPrintln(keyStr + "\"");

            } // end if-else if
            else {
                _errPrintln(keyStr + "\" or \"$" +
                            nodeContext.fullClassStr + "\"");

            } // end if-else

        } // end else
    }

    /**
     * Blank text nodes return -1 before the base class sees them, and a status of 1 from the base
     * class becomes -1 for nodes isReservedNode accepts; other statuses pass through unchanged.
     */
    protected int processNode(Node node, int level, Object appObj) throws Exception
    {
        if (node.getNodeType() == Node.TEXT_NODE) {
            String textStr = node.getNodeValue().trim();

            if (textStr.length() == 0) return(-1);
        }

        int status = super.processNode(node, level, appObj);

        if ((status == 1) &&
            isReservedNode(node.getNodeName(), node)) status = -1;

        return(status);
    }

    /**
     * Checks the MPS-Job structure below the node, resolves attribute
     * references and registers each module with its class and constructor.
     */
    protected int _processMPSNode(Node node, int level, _MPSXMLNodeContext oldAppObj) throws Exception
    {
        boolean fIsModule = false;
        boolean fIsInputModule = false;
        boolean fIsProcModule = false;
        boolean fIsServiceModule = false;
        String nodeNameStr = node.getNodeName();
        String moduleNameStr;
        String enableStr = null;

        // Works on a copy so that changes to module scope and parent kind reach only this node's
        // subtree, never its siblings.
        _MPSXMLNodeContext nodeContext = dupContext(oldAppObj);
        int thisNodeID = _OTHER_NODE_ID_;

        // Only report tree nodes on non-leaf node types.
        switch (node.getNodeType()) {
        case Node.CDATA_SECTION_NODE:
        case Node.COMMENT_NODE:
        case Node.TEXT_NODE:
            break;
        default:
            fIsInputModule = nodeNameStr.equals(_INPUT_MODULE_);
            fIsProcModule = nodeNameStr.equals(_PROCESSING_MODULE_);
            fIsServiceModule = nodeNameStr.equals(_SERVICE_MODULE_);

            fIsModule = fIsInputModule || fIsProcModule || fIsServiceModule;

            // A module element starts a fresh scope and a fresh _errorCount, which collects the
            // errors reported for this module until the end of this call and then decides its
            // enable attribute and name.
            if (fIsModule) {
                // Reset module-scoped state.
                nodeContext.classNameStr = null;
                nodeContext.moduleNameStr = null;
                _errorCount = 0;

                if (fIsInputModule) thisNodeID = _INPUT_MODULE_ID_;
                else if (fIsProcModule) thisNodeID = _PROCESSING_MODULE_ID_;
                else if (fIsServiceModule) thisNodeID = _SERVICE_MODULE_ID_;

                else thisNodeID = _EMPTY_NODE_ID_;
                // Following should never happen.
            }
            else if (nodeNameStr.equals(_MPS_JOB_)) thisNodeID = _MPS_JOB_ID_;
            else if (nodeNameStr.equals(_MODULES_)) thisNodeID = _MODULES_ID_;
            else if (nodeNameStr.equals(_FLOW_)) thisNodeID = _FLOW_ID_;
            else if (isReservedNode(nodeNameStr)) thisNodeID = _RESERVED_NODE_ID_;
            else thisNodeID = _OTHER_NODE_ID_;

            _debugPrintln(nodeNameStr + " (" + node.getClass() + "):", level);

            // Check this node's type against its parent's type.
            switch (nodeContext.parentNodeID) {
            case _EMPTY_NODE_ID_:
                if (thisNodeID != _MPS_JOB_ID_) {
                    _errPrintln("Error: Document container (\"" +
                                nodeNameStr + "\") is not \"" + _MPS_JOB_ +
                                "\"");
                    // Returning -1 skips this node's attributes and children, and
                    // _processMPSChildren ignores the value, so the walk goes on with the next
                    // sibling; for a wrong root the map stays empty and _parseMPSNode still
                    // returns true.
                    return(-1);
                }

                break;
            case _MPS_JOB_ID_:
                switch (thisNodeID) {
                case _MODULES_ID_:
                case _FLOW_ID_:
                case _RESERVED_NODE_ID_:
                    // Do nothing
                    break;
                default:
                    _errPrintln("Error: " + _MPS_JOB_ +
                                " child (\"" + nodeNameStr +
                                "\") is not \"" + _MODULES_ +
                                "\" or \"" + _FLOW_ + "\"");
                    return(-1);
                }

                break;
            case _MODULES_ID_:
                switch (thisNodeID) {
                case _INPUT_MODULE_ID_:
                case _PROCESSING_MODULE_ID_:
                case _SERVICE_MODULE_ID_:
                case _RESERVED_NODE_ID_:
                    // Do nothing
                    break;
                default:
                    _errPrintln("Error: " + _MODULES_ +
                                " child (\"" + nodeNameStr +
                                "\") is not \"" + _INPUT_MODULE_ +
                                "\", " + _PROCESSING_MODULE_ +
                                "\", or \"" + _SERVICE_MODULE_ + "\"");
                    return(-1);
                }

                break;
            case _INPUT_MODULE_ID_:
            case _PROCESSING_MODULE_ID_:
            case _SERVICE_MODULE_ID_:
                // A structural element nested in a module is rejected outright; a nested module
                // element is still processed, but since its own reset of _errorCount ran before
                // this increment, it starts with one error.
                switch (thisNodeID) {
                case _MPS_JOB_ID_:
                case _INPUT_MODULE_ID_:
                case _PROCESSING_MODULE_ID_:
                case _SERVICE_MODULE_ID_:
                case _FLOW_ID_:
                    String errMsg;

                    switch (nodeContext.parentNodeID) {
                    case _INPUT_MODULE_ID_:
                        errMsg = _INPUT_MODULE_;
                        break;
                    case _PROCESSING_MODULE_ID_:
                        errMsg = _PROCESSING_MODULE_;
                        break;
                    case _SERVICE_MODULE_ID_:
                        errMsg = _SERVICE_MODULE_;
                        break;

                    default:
                        errMsg = "";
                    }

                    _errPrintln("Error: Bad " + errMsg + " child (\"" +
                                nodeNameStr + "\"");

                    if (fIsModule) _errorCount++;
                    else return(-1);

                    break;
                default:
                    // Do nothing
                    break;
                }

                break;
            // Under Flow, structural elements are rejected with the Modules-child message,
            // reserved ones pass, and every other element is read as a reference to a processing
            // module through its element name.
            case _FLOW_ID_:
                switch (thisNodeID) {
                case _MPS_JOB_ID_:
                case _MODULES_ID_:
                case _INPUT_MODULE_ID_:
                case _PROCESSING_MODULE_ID_:
                case _SERVICE_MODULE_ID_:
                    _errPrintln("Error: " + _MODULES_ +
                                " child (\"" + nodeNameStr +
                                "\") is not \"" + _INPUT_MODULE_ +
                                "\", " + _PROCESSING_MODULE_ +
                                "\", or \"" + _SERVICE_MODULE_ + "\"");
                    return(-1);
                case _RESERVED_NODE_ID_:
                    // Do nothing
                    break;
                default:
                    // References are looked up in _moduleNames at this moment, so only modules
                    // registered earlier in the document can be found; a Flow placed before
                    // Modules finds none.
                    _processFlowReference(node, nodeContext);

                    break;
                }

                break;
            // An unknown element may hold ordinary content but not MPS-Job, Flow or module
            // elements; a misplaced module is counted as an error and still processed, while
            // anything else misplaced is skipped.
            case _OTHER_NODE_ID_:
                switch (thisNodeID) {
                case _MPS_JOB_ID_:
                case _INPUT_MODULE_ID_:
                case _PROCESSING_MODULE_ID_:
                case _SERVICE_MODULE_ID_:
                case _FLOW_ID_:
                    _errPrintln("Error: Bad " + nodeNameStr + " parent");

                    if (fIsModule) _errorCount++;
                    else return(-1);

                    break;
                default:
                    // Do nothing
                    break;
                }

                break;
            default:
                // Do nothing
                break;
            }

            // Attributes are visited in NamedNodeMap order, and name and class enter the scope as
            // they are read, so attributes resolved before them in the same element do not see
            // that scope.
            NamedNodeMap nnmap = node.getAttributes();

            if ((nnmap != null) && (nnmap.getLength() > 0)) {
                _debugPrintln("<attribs> (" + nnmap.getClass() + "):", level+1);

                for (int i = 0; i < nnmap.getLength(); i++) {
                    boolean fGoodEnableStr = true;
                    Node anode = nnmap.item(i);
                    String nameStr = anode.getNodeName();
                    // Each value is trimmed, resolved against the current scope and written back
                    // into the DOM, so later readers of the node, such as the requires lookup
                    // through get_attributes, see the expanded text.
                    String valueStr = _resolvedString(anode.getNodeValue().trim(), nodeContext);

                    anode.setNodeValue(valueStr);

                    // An empty resolved value is not recorded, so name="" counts as a missing name
                    // and enable="" leaves the default.
                    if (valueStr.length() > 0) {
                        if (fIsModule) {
                            if (nameStr.equals(_NAME_ATTRIB_))
                                nodeContext.moduleNameStr = valueStr;
                            else if (nameStr.equals(_CLASS_ATTRIB_))
                                nodeContext.classNameStr = valueStr;

                            else if (nameStr.equals(_ENABLE_ATTRIB_)) {
                                enableStr = valueStr;
                                fGoodEnableStr =
                                    (enableStr.equals(_TRUE_STR_) ||
                                     enableStr.equals(_FALSE_STR_));
                            }
                        }

                        nameStr += " = " + valueStr;
                    }

                    _debugPrintln(nameStr, level+2);

                    // Example: enable="yes" logs the bad value, adds one error and forces "false";
                    // that error also makes the final check below keep "false".
                    if (!fGoodEnableStr) {
                        _errPrintln(node.getNodeName() +
                                    " bad enable attribute: \"" + valueStr + "\"");
                        _errorCount++;
                        enableStr = _FALSE_STR_;
                    }
                }
            }
            break;
        }

        // Children read this node's kind as their parent kind, so it must be set before the walk
        // below.
        nodeContext.parentNodeID = thisNodeID;

        // Children are walked before this module is registered, so any module nested inside it
        // registers first.
        _processMPSChildren(node, level, nodeContext);

        if (fIsModule) {
            if (nodeContext.moduleNameStr != null) {
                // A repeated name counts as an error for this module only; the earlier module is
                // not touched.
                if (_moduleNames.containsKey(nodeContext.moduleNameStr)) {
                    _errPrintln(nodeNameStr + " \"" + nodeContext.moduleNameStr +
                                "\" was previously declared");
                    _errorCount++;
                }
            }
            else {
                _errPrintln(nodeNameStr + " \"" + nodeNameStr +
                            "\" is missing the \"" + _NAME_ATTRIB_ +
                            "\" attribute");
                _errorCount++;
            }

            Class moduleClass = null;
            Constructor moduleConstructor = null;
            boolean fReportConstructor = false;

            if (nodeContext.classNameStr != null) {
                // A cached class skips the loading checks and leaves fReportConstructor false, so
                // the missing-constructor message appears only for the module that first loads the
                // class; later ones just count the error.
                moduleClass = (Class)_classRefs.get(nodeContext.classNameStr);

                if (moduleClass == null) {
                    try {
                        moduleClass = _ClassLoader.loadClass(nodeContext.classNameStr);
                        int modifiers = moduleClass.getModifiers();

                        // A class failing these checks is not cached but stays in moduleClass, so
                        // the module is still given a constructor search and registered, with its
                        // error count raised.
                        if (Modifier.isAbstract(modifiers)) {
                            _errPrintln(nodeNameStr + ": class \"" +
                                        nodeContext.classNameStr + "\" is abstract");
                            _errorCount++;
                        }
                        else if (Modifier.isInterface(modifiers)) {
                            _errPrintln(nodeNameStr + ": class \"" +
                                        nodeContext.classNameStr + "\" is an interface");
                            _errorCount++;
                        }
                        else if (!Modifier.isPublic(modifiers)) {
                            _errPrintln(nodeNameStr + ": class \"" +
                                        nodeContext.classNameStr + "\" is not public");
                            _errorCount++;
                        }
                        else {
                            _classRefs.put(nodeContext.classNameStr, moduleClass);
                            fReportConstructor = true;
                        }
                    }
                    catch (Throwable t) {
                        _errPrintln(nodeNameStr + " could not find the class \"" +
                                    nodeContext.classNameStr + "\"");
                        _errorCount++;
                    }
                }
            }
            else {
                _errPrint(nodeNameStr);

                if (nodeContext.moduleNameStr != null) {
                    _errPrint(" \"" + nodeContext.moduleNameStr + "\"");
                }

                _errPrintln(" is missing the \"" + _CLASS_ATTRIB_ + "\" attribute");
                _errorCount++;
            }

            // If neither constructor exists, the second getConstructor throws, the outer catch
            // counts one error and moduleConstructor stays null.
            if (moduleClass != null) {
                // Prefer a (Node) constructor, fall back to (NodeList).
                try {
                    try {
                        moduleConstructor =
                            moduleClass.getConstructor(_CONSTRUCTOR_NODE_ARGS_);
                    }
                    catch (Exception e) {
                        moduleConstructor =
                            moduleClass.getConstructor(_CONSTRUCTOR_NODELIST_ARGS_);
                    }

                    int modifiers = moduleConstructor.getModifiers();

                    if (!Modifier.isPublic(modifiers)) {
                        _errorCount++;
                    }
                }
                catch (Exception e) {
                    _errorCount++;
                }
            }

            if (fReportConstructor && (moduleConstructor == null)) {
                _errPrintln(nodeNameStr + " could not find a public constructor for class \"" +
                            nodeContext.classNameStr + "\"");
            }

            // Any error forces enable="false" whatever the attribute said; without errors a
            // missing or empty enable becomes "true", and the result is written back into the
            // element.
            if (_errorCount > 0) enableStr = _FALSE_STR_;
            else if (enableStr == null) enableStr = _TRUE_STR_;

            ((Element)node).setAttribute(_ENABLE_ATTRIB_, enableStr);

            if (_errorCount == 0) moduleNameStr = nodeContext.moduleNameStr;

            else {
                // Example: a failing Processing-Module named "p1" with class "app.P", with three
                // modules already registered, is named "$_error|Processing-Module|p1|app.P|3"; the
                // count suffix keeps such names apart as the map grows.
                moduleNameStr = "$_error|" + nodeNameStr;

                if ((nodeContext.moduleNameStr != null) &&
                    !nodeContext.moduleNameStr.equals(""))
                    moduleNameStr += "|" + nodeContext.moduleNameStr;
                if ((nodeContext.classNameStr != null) &&
                    !nodeContext.classNameStr.equals(""))
                    moduleNameStr += "|" + nodeContext.classNameStr;

                moduleNameStr += "|" + _moduleNames.size();
            }

            int moduleType;

            // The module kind stored here is what later checks of requires and Flow links compare
            // against.
            switch (thisNodeID) {
            case _INPUT_MODULE_ID_:
                moduleType = MPSXMLModule.INPUT_MODULE_TYPE;
                break;
            case _PROCESSING_MODULE_ID_:
                moduleType = MPSXMLModule.PROCESSING_MODULE_TYPE;
                break;
            case _SERVICE_MODULE_ID_:
                moduleType = MPSXMLModule.SERVICE_MODULE_TYPE;
                break;
            default:
                moduleType = MPSXMLModule.UNKNOWN_MODULE_TYPE;
                break;
            }

            // Only modules whose class loaded are registered, with or without errors; their error
            // count travels with them in MPSXMLModule.
            if (moduleClass != null) {
                MPSXMLModule xmlModule =
                    new MPSXMLModule(moduleType, _errorCount, moduleNameStr,
                                     moduleClass, moduleConstructor, node);

                // Keyed by the declared name, not the "$_error" name, so a module with errors
                // still takes its name; a missing or already declared name takes the "$_error"
                // name, so the earlier module keeps its place.
                _moduleNames.put(((nodeContext.moduleNameStr == null) ||
                                  _moduleNames.containsKey(nodeContext.moduleNameStr)) ?
                                 moduleNameStr : nodeContext.moduleNameStr, xmlModule);

                // Requirements are resolved right after registration, so a service can only
                // require services declared before it in the document.
                if (moduleType == MPSXMLModule.SERVICE_MODULE_TYPE)
                    _processServiceRequirements(xmlModule, nodeContext);
            }
        }


        return(1);
    }

    /**
     * Walks every child in DOM order with the same context object; results of _processMPSNode are
     * ignored, and because each call copies the context, one child cannot change what its siblings
     * see.
     */
    protected void _processMPSChildren(Node node, int level, _MPSXMLNodeContext nodeContext) throws Exception
    {
        NodeList children = node.getChildNodes();

        if (children != null) {
            int nChildren = children.getLength();

            for (int i = 0; i < nChildren; i++) {
                Node child = children.item(i);
                _processMPSNode(child, level+1, nodeContext);
            }
        }
    }


    /**
     * Links a service module to each service named in its requires attribute by adding it as a
     * child of the required module; unknown names and non-service names each raise the dependent
     * module's error count.
     */
    private void _processServiceRequirements(MPSXMLModule xmlModule,
                                             _MPSXMLNodeContext nodeContext)
    {
        if ((xmlModule == null) ||
            (xmlModule.moduleType() != MPSXMLModule.SERVICE_MODULE_TYPE)) return;

        // Process the requires attribute
        NamedNodeMap nnmap = xmlModule.get_attributes();

        if ((nnmap != null) && (nnmap.getLength() > 0)) {
            Node requiresNode = nnmap.getNamedItem(_REQUIRES_);

            if (requiresNode != null) {
                String nodeNameStr = xmlModule.get_nameStr();
                String requiresStr = requiresNode.getNodeValue().trim();
                // Each piece is resolved separately before lookup, unlike Flow inputs, where the
                // whole string is resolved before splitting.
                String[] requires = requiresStr.split(_REQUIRES_SEP_STR_);

                if (requires.length > 0) {
                    for (int i = 0; i < requires.length; i++)  {
                        MPSXMLModule requiredModule;

                        String require = requires[i].trim();
                        if (require.length() == 0) continue;

                        String requiredModStr =
                            _resolvedString(require, nodeContext);

                        requiredModule = (MPSXMLModule)_moduleNames.get(requiredModStr);

                        if (requiredModule != null) {
                            if (requiredModule.moduleType() == MPSXMLModule.SERVICE_MODULE_TYPE)
                                requiredModule.addChild(xmlModule);

                            else {
                                _errPrintln(_SERVICE_MODULE_ + " \"" +
                                            nodeNameStr + "\" requirement \"" +
                                            requiredModStr + "\" is not a " +
                                            _SERVICE_MODULE_);
                                xmlModule.incrementErrorCount();
                            }
                        }
                        else {
                            _errPrintln(_SERVICE_MODULE_ + " \"" +
                                        nodeNameStr + "\" requirement \"" +
                                        requiredModStr + "\" not found");
                            xmlModule.incrementErrorCount();
                        }
                    }
                }
                else {
                    // Reached only when every character is a separator, such as ",", since split
                    // then returns no pieces; an empty value gives one empty piece, which the loop
                    // skips without a message.
                    _errPrintln(_SERVICE_MODULE_ + " \"" +
                                nodeNameStr + "\" \"" + _REQUIRES_ +
                                "\" attribute is empty");
                }
            }
        }
    }

    /**
     * Handles one Flow child: its element name must be a registered processing module, and each
     * module named in its inputs attribute gets that processing module added as a child, forming
     * the data-flow edges; problems are printed but change no error count.
     */
    private void _processFlowReference(Node node, _MPSXMLNodeContext nodeContext)
    {
        String nodeNameStr = node.getNodeName();
        MPSXMLModule xmlModule = (MPSXMLModule)_moduleNames.get(nodeNameStr);

        if (xmlModule != null) {
            // For any kind other than processing, including an unknown one, the message says
            // Service-Module unless the kind is input.
            if (xmlModule.moduleType() != MPSXMLModule.PROCESSING_MODULE_TYPE) {
                _errPrintln("Error: Flow reference \"" + nodeNameStr + "\" is a" +
                            ((xmlModule.moduleType() == MPSXMLModule.INPUT_MODULE_TYPE) ?
                              "n Input-Module" : " Service-Module"));
                return;
            }
            else {
                NamedNodeMap nnmap = node.getAttributes();
                boolean fHaveInputs = false;

                if ((nnmap != null) && (nnmap.getLength() > 0)) {
                    Node inputsNode = nnmap.getNamedItem(_INPUTS_);

                    if (inputsNode != null) {
                        fHaveInputs = true;
                        String inputsStr = inputsNode.getNodeValue().trim();

                        // The whole list is resolved before splitting, so one reference can expand
                        // into several input names.
                        inputsStr = _resolvedString(inputsStr, nodeContext);
                        String[] inputs = inputsStr.split(_INPUTS_SEP_STR_);

                        if (inputs.length > 0) {
                            for (int i = 0; i < inputs.length; i++)  {
                                MPSXMLModule inModule;
                                String inModStr = inputs[i].trim();
                                if (inModStr.length() == 0) continue;

                                inModule = (MPSXMLModule)_moduleNames.get(inModStr);

                                // The input module receives the processing module as its child;
                                // any registered module kind is accepted as an input here.
                                if (inModule != null)
                                    inModule.addChild(xmlModule);

                                else
                                    _errPrintln("Flow reference \"" + nodeNameStr +
                                                "\" input \"" + inModStr + "\" not found");
                            }
                        }
                        else {
                            _errPrintln("Flow reference \"" + nodeNameStr +
                                        "\" \"" + _INPUTS_ +
                                        "\" attribute is empty");
                        }
                    }
                }

                // An inputs attribute that is present but empty passes this check; only a missing
                // one is reported here.
                if (!fHaveInputs) {
                    _errPrintln("Flow reference \"" + nodeNameStr +
                                "\" is missing the \"" + _INPUTS_ + "\" attribute");
                }
            }
        }
        else {
            _errPrintln("Flow reference \"" + nodeNameStr + "\" is undefined");
        }
    }

    /**
     * Takes the XML file path from the "xml" entry of mpsProps and the properties path from the
     * MPSXML.properties system property, then runs the MPS walk only if the base parse succeeded.
     */
    public boolean parse(Properties mpsProps, Properties cliProps) {
        boolean status = super.parse(mpsProps.getProperty("xml"),
                                     System.getProperty(_MPS_XML_PROPS_STR_),
                                     cliProps);

        if (status) status = _parseMPSNode();

        return(status);
    }

    /**
     * Same as above with explicit paths; the MPS walk runs only after a successful base parse.
     */
    public boolean parse(String xmlFileStr, String xmlProperties,
                         Properties cliProps) {
        boolean status = super.parse(xmlFileStr, xmlProperties, cliProps);

        if (status) status = _parseMPSNode();

        return(status);
    }

    private boolean _parseMPSNode() {
        try {
            // Each parse starts a new module map; a map returned earlier is left as it was.
            _moduleNames = new OrderedMap();
            // A null context gives the root an empty parent kind, so the root must be MPS-Job.
            _processMPSNode(_rootNode, 0, null);

            // Reported structural and module errors do not change this result; only an exception
            // escaping the walk returns false, and other problems show up in each module's error
            // count and enable attribute.
            return(true);
        }
        catch (Exception e) {
            _errPrintln("Exception: " + e.toString());

            return(false);
        }
    }

    /**
     * Returns the live map itself, not a copy.
     */
    public Map getModules()
    {
        return(_moduleNames);
    }

    /**
     * Shared by Parse and Get_Modules. Get_Modules returns the map of the latest Parse.
     */
    private static final MPSXMLPreprocessor _mxInstance = new MPSXMLPreprocessor();

    /**
     * Static entry points run on the single shared instance, so all callers share its module map,
     * class cache and error count.
     */
    public static boolean Parse(Properties mpsProps, Properties cliProps) {
        return(_mxInstance.parse(mpsProps, cliProps));
    }

    public static Map Get_Modules() {
        return(_mxInstance.getModules());
    }

    /**
     * Command-line use goes through the base class's runMain with a fresh instance, separate from
     * the shared one.
     */
    public static void main(String[] args) {
        XMLFileGenerator xmlProcessor = new MPSXMLPreprocessor();
        xmlProcessor.runMain(args);
    }
}
