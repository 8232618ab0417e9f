/*
 * Holds one configured module: its kind (input, processing or service), name, class, constructor,
 * XML node, error count and enabled flag, plus links to parent and child modules. Only code in the
 * same package can build a module or link a child to it. addChild records each link on both sides,
 * which lets removeChildren undo it. log writes a multi-line description of the module and its
 * direct neighbours.
 */
package com.lorsalix.mps;

import com.lorsalix.util.Logger;

import java.lang.reflect.Constructor;
import java.util.Vector;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class MPSXMLModule {
    public static final String version_string =
        "$Id: MPSXMLModule.java,v 1.11 2007/02/08 22:10:47 devuser Exp $";

    public Object refCon = null;

    /**
     * Module kinds stored in _moduleType; log prints any other value as Unknown.
     */
    public static final int UNKNOWN_MODULE_TYPE     = 0;
    public static final int INPUT_MODULE_TYPE       = 1;
    public static final int PROCESSING_MODULE_TYPE  = 2;
    public static final int SERVICE_MODULE_TYPE     = 3;

    private int _moduleType;
    private String _nameStr;
    private String _classStr;
    private Class _moduleClass = null;
    private Constructor _moduleConstructor = null;
    private Node _moduleNode = null;
    private int _errorCount;
    private boolean _fIsEnabled;
    private Vector _parents;
    private Vector _children;

    /**
     * Private, so a module can only be built with all of its parts supplied.
     */
    private MPSXMLModule ()
    {
    }

    /**
     * moduleClass and moduleNode must be non-null, because the class name and the node's
     * attributes are read here. The module starts enabled. An "enable" attribute whose trimmed
     * value is anything other than exactly "true" (case-sensitive) disables it, so enable="True"
     * or enable="yes" turns it off.
     */
    MPSXMLModule (
                  int moduleType,
                  int errorCount,
                  String nameStr,
                  Class moduleClass,
                  Constructor moduleConstructor,
                  Node moduleNode)
    {
        this._moduleType        = moduleType;
        this._nameStr           = nameStr;
        this._moduleClass       = moduleClass;
        this._moduleConstructor = moduleConstructor;
        this._moduleNode        = moduleNode;
        this._classStr          = _moduleClass.getName ();
        this._errorCount        = errorCount;
        this._fIsEnabled        = true;

        this._parents  = new Vector ();
        this._children = new Vector ();

        NamedNodeMap attributes = get_attributes ();
        if (attributes != null && attributes.getLength () > 0){
            for (int i = 0; i < attributes.getLength (); i++) {
                Node anode = attributes.item (i);
                String keyStr = anode.getNodeName ();
                String valueStr = anode.getNodeValue ().trim ();
                if (keyStr.equals ("enable")) {
                    _fIsEnabled = valueStr.equals("true");
                    break;
                }
            }
        }
    }


    public Object newMPSModuleProxy ()
    {
        return null;
    }

    private void _addParent (MPSXMLModule parent)
    {
        _parents.add (parent);
    }

    private void _removeParent (MPSXMLModule parent)
    {
        _parents.remove (parent);
    }

    /**
     * Records the link in both directions; Vector allows duplicates, so adding the same child
     * twice links it twice.
     */
    void addChild (MPSXMLModule child)
    {
        _children.add (child);
        child._addParent (this);
    }

    /**
     * Removes this module from each child's parent list before clearing the children; the
     * children's own children are left untouched. Vector.remove drops only the first matching
     * parent entry.
     */
    public void removeChildren ()
    {
        for (int i = 0; i < _children.size (); i++) {
            MPSXMLModule child = (MPSXMLModule) _children.get (i);
            child._removeParent (this);
        }

        _children.clear ();
    }

    void incrementErrorCount ()
    {
        this._errorCount++;
    }

    /**
     * Returns the live Vector rather than a copy, so changes made by the caller alter this
     * module's links; get_parents behaves the same way.
     */
    public Vector get_children ()
    {
        return _children;
    }

    public Class get_class ()
    {
        return _moduleClass;
    }

    public Constructor get_constructor ()
    {
        return _moduleConstructor;
    }

    public Node get_node ()
    {
        return _moduleNode;
    }

    public int moduleType ()
    {
        return _moduleType;
    }

    public NamedNodeMap get_attributes ()
    {
        return _moduleNode.getAttributes ();
    }

    public String get_nameStr ()
    {
        return _nameStr;
    }

    public Vector get_parents ()
    {
        return _parents;
    }

    public int get_errorCount ()
    {
        return _errorCount;
    }

    public boolean isEnabled ()
    {
        return _fIsEnabled;
    }

    /**
     * Logs at the trivial level; a null name makes the full form use the module's own name.
     */
    public synchronized void log (
                                  String name)
    {
        log (name, Logger.LOG_TRIVIAL);
    }

    public synchronized void log (
                                  String name,
                                  int level)
    {
        String modString = "Unknown";
        if (_moduleType == MPSXMLModule.INPUT_MODULE_TYPE)
            modString = "Input";
        else if (_moduleType == MPSXMLModule.PROCESSING_MODULE_TYPE)
            modString = "Processing";
        else if (_moduleType == MPSXMLModule.SERVICE_MODULE_TYPE)
            modString = "Service";

        // A caller-supplied display name can differ from the stored one, and then the stored name
        // is logged on an extra line. For example, an input module named "reader" logged as
        // "alias" prints Input module "alias" followed by name string: "reader".
        if (name == null)
            name = _nameStr;
        modString += " module \"" + name + "\"";
        Logger.LogIt (level, modString);

        if (! name.equals (_nameStr)) {
            modString = "  name string: \"" +  _nameStr + "\"";
            Logger.LogIt (level, modString);
        }

        if (! _fIsEnabled)
            Logger.LogIt (level, "  is disabled");
        if (_errorCount != 0) {
            modString = "  error count: " + _errorCount;
            Logger.LogIt (level, modString);
        }
        if (_classStr != null) {
            modString = "  class: \"" + _classStr + "\"";
            Logger.LogIt (level, modString);
        }

        // Parents and children are listed by name only, one indented line each, without recursing
        // into their own links.
        if (_parents.size () > 0) {
            Logger.LogIt (level, "  parents:");
            for (int jj = 0; jj < _parents.size (); jj++) {
                MPSXMLModule parentModule = (MPSXMLModule) _parents.get (jj);
                modString = "    " + parentModule.get_nameStr ();
                Logger.LogIt (level, modString);
            }
        }

        if (_children.size () > 0) {
            Logger.LogIt (level, "  children:");
            for (int jj = 0; jj < _children.size (); jj++) {
                MPSXMLModule childModule = (MPSXMLModule) _children.get (jj);
                modString = "    " + childModule.get_nameStr ();
                Logger.LogIt (level, modString);
            }
        }
    }
}
