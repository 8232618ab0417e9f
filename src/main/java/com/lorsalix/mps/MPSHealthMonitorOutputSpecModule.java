/*
 * Health output spec that reports one status field of a named MPS module, optionally inside a
 * named system. The "module" and "system" params are stored as names only. get_health_field
 * resolves them to objects on first use, caches them and reads the field from the module. Other
 * params, the field name and the label fall to the base spec.
 */
package com.lorsalix.mps;

import com.lorsalix.util.HealthMonitorOutputSpecBase;

import java.util.Map;

public class MPSHealthMonitorOutputSpecModule
    extends HealthMonitorOutputSpecBase
{
    /**
     * Standard CVS id.
     */

    public static final String
	version_string =
	    "$Id: MPSHealthMonitorOutputSpecModule.java,v 1.5 2007/03/29 22:54:44 rroe Exp $";

    /**
     * Default field name.
     */

    public static final String
	DefaultFieldName = "status"; 

    /* ********************************************************************** */
    /* ********************************************************************** */
    /* ********************************************************************** */

    /**
     * Module to fetch data from.
     */

    protected MPSNode module = null;

    /**
     * The name of the above.
     */

    protected String module_name = null;

    /* ********************************************************************** */
    /* ********************************************************************** */
    /* ********************************************************************** */

    /**
     * System that hosts named modules.
     */

    protected MessageProcessingSystem system = null;

    /**
     * The name of above.
     */

    protected String system_name = null;
    
    /* ********************************************************************** */
    /* ********************************************************************** */
    /* ********************************************************************** */
    
    /**
     * Constructor.
     */
    
    public MPSHealthMonitorOutputSpecModule() {
	/*
	 * Set default field name.
	 */

	super(DefaultFieldName);
    }

    /**
     * Constructor.
     */
    
    public MPSHealthMonitorOutputSpecModule(Map args) {
	// Defaults such as the status field name are set first, then args are applied over them.
	this();
	set_params(args);
    }

    /* ********************************************************************** */
    /* ********************************************************************** */
    /* ********************************************************************** */

    public void set_param(String name, Object value) {
	if (name.equals("module")) {
	    // Values are kept as strings; a null value clears the name.
	    module_name = (value == null) ? null : value.toString();
	} else if (name.equals("system")) {
	    system_name = (value == null) ? null : value.toString();
	} else {
	    super.set_param(name, value);
	}
    }

    public String get_params() {
	// The base string gets this class's params appended, e.g. " module=parser system=main".
	String ret_val = super.get_params();
	
	if (module_name != null) {
	    ret_val += " module=" + module_name;
	}
	
	if (system_name != null) {
	    ret_val += " system=" + system_name;
	}

	return ret_val;
    }

    /* ********************************************************************** */
    /* ********************************************************************** */
    /* ********************************************************************** */
 
    public String get_health_field_label() {
	// An explicit label wins; otherwise it is built from names, e.g. system main, module parser
	// and field status give "main:parser:status", or "parser:status" without a system.
	String ret_val = field_label;

	if (ret_val == null) {
	    ret_val = module_name + ":" + field_name;
	if (system_name != null) {
		ret_val = system_name + ":" + ret_val;
	    }
	}

	return ret_val;
    }

    public Object get_health_field() {
	Object ret_val = empty_status;

	// Lookup happens only while no module is cached; a failed lookup leaves module null so the
	// next call tries again, while a found system stays cached.
	if ((module == null) && (module_name != null)) {
	    if (system == null) {
		system = MessageProcessingSystem.GetSystemByName(system_name);
	    }

	    // Processing modules are searched first, then input modules.
	    module = system.find_processing_module(module_name);
	    if (module == null) {
		module = system.find_input_module(module_name, true);
	    }	
	}

	if (module != null) {
	    ret_val = module.status_field(field_name);
	    // A null field value is reported as empty_status, as is a module that could not be
	    // resolved.
	    if (ret_val == null) {
		ret_val = empty_status;
	    }
	}
	
	return ret_val;
    }

}
