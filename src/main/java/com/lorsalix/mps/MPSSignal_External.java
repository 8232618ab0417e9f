package com.lorsalix.mps;

/**
 * The <code>MPSSignal_External</code> class encapsulates signal state
 * from the <code>Signaler</code> utility that originated externally
 * to the MPS.  It extends the functionality of MPSSignal and allows
 * applications external to the MPS to send update messages to MPS
 * modules.
 *
 * @see MPSSignal Signaler
**/

public class MPSSignal_External extends MPSSignal {
    public static final String version_string =
	"$Id: MPSSignal_External.java,v 1.1 2007/08/29 21:10:18 jdoe Exp $";


    /**
     * Constructor.
     * @see MPSSignal#MPSSignal
    **/
    public MPSSignal_External(Object source, String what, Object payload) {
	// Adds no state of its own; the distinct type lets receivers tell signals from outside the MPS
	// apart from internal ones.
	super(source,what,payload);
    }
}
