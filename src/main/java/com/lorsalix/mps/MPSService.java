package com.lorsalix.mps;

/**
 * The class <code>MPSService</code> is the base class for
 * MPS module types that are designed to be permanent objects servicing
 * threads that require an MPSModule object.
 *
 * @see MPSModule MPSServiceProxy
**/

public abstract class MPSService
    extends MPSModule {

    public static final String version_string =
        "$Id: MPSService.java,v 1.3 2007/09/21 22:41:03 rroe Exp $";

    /**
     * Only these four attribute names are known on a service element; matching is exact and case
     * sensitive.
     */
    protected boolean known_attribute(String attribute_name) {
        return (attribute_name.equals("name") ||
                attribute_name.equals("requires") ||
                attribute_name.equals("class") ||
                attribute_name.equals("enable"));
    }

}
