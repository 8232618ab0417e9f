/*
 * Watches configuration for an MPS module through XMLConfigPathMonitor, naming the watched node
 * after the module. It borrows the XML parser of the message processing system that owns the
 * target, looking the parser up on first use and keeping it after that.
 */
package com.lorsalix.mps;

import com.lorsalix.util.Logger;
import com.lorsalix.util.XMLConfigPathMonitor;
import com.lorsalix.util.XMLConfigPathTarget;
import com.lorsalix.util.XMLPreprocessor;

public class MPSModuleConfigPathMonitor extends XMLConfigPathMonitor {

    public static final String version_string =
        "$Id: MPSModuleConfigPathMonitor.java,v 1.2 2007/11/05 19:25:52 rroe Exp $";

    /**
     * Yields the module's MPSModule_name for MPSModule targets and null for any other target, so
     * the super constructors get a node name only for modules.
     */
    public static String GetNodeName(XMLConfigPathTarget target) {
        String ret_val = null;
        if(target instanceof MPSModule)
            ret_val = ((MPSModule)target).MPSModule_name;
        return ret_val;
    }

    public MPSModuleConfigPathMonitor(XMLConfigPathTarget target) {
        super(target,GetNodeName(target),true,true);
    }

    public MPSModuleConfigPathMonitor(XMLConfigPathTarget target,
                                      boolean auto_start) {
        super(target,GetNodeName(target),true,auto_start);
    }

    /**
     * The parser is cached in xml_pp after the first successful lookup. If no system owns the
     * target, it logs and returns null, and the lookup is retried on the next call.
     */
    public XMLPreprocessor getConfigParser() {
        if(xml_pp == null) {
            MessageProcessingSystem mps =
                MessageProcessingSystem.GetSystemForModule(target);
            if(mps != null)
                xml_pp = mps.get_parser();
            else
                Logger.LogInformative("Unable to find MPS system for ",target);
        }
        return xml_pp;
    }
}
