package com.lorsalix.mps.util;

import com.lorsalix.mps.MPSRetObjInterface;

import java.util.Hashtable;

import org.w3c.dom.Node;

/**
 * A Hashtable that is itself the blackboard. getObject() hands out this very table, so every
 * caller shares its entries.
 */
public class MPSBlackboardService
    extends Hashtable
    implements MPSRetObjInterface
{

    /*
     * Class Members
     */
    // version string
    public static final String version_string = "$Id: MPSBlackboardService.java,v 1.4 2007/02/08 22:10:48 asmith Exp $";


    /**
     * Fixed because Hashtable is Serializable. Keep it unchanged so stored instances stay
     * readable.
     */
    private static final long serialVersionUID = -8370894894123396038L;


    /**
     * Trivial NOOP Constructor for subclasses.
     */
    protected MPSBlackboardService() {
        super();
    }

    /**
     * Trivial NOOP Constructor.
     * @param config_node a DOM Node describing the XML initialization
     * parameters.
     */
    public MPSBlackboardService(Node config_node) {
        // The configuration node is accepted but not read.
        super();
    }

    /*----[ MPSRetObjInterface ]------------------------------------*/

    /**
     * Implements the MPSRetObjInterface (interface) method.  In this
     * case we just return this object.
     * @return this
     */
    public Object getObject() {
        return(this);
    }
}
