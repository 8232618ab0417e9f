/*
 * HealthMonitor variant whose object parser also knows the alias "MPSModule", so output specs that
 * read MPS module status can be built from parameter strings. String parameters are turned into
 * maps by MyObjectParser, and every constructor ends in the (name, Map) one that hands them to the
 * base.
 */
package com.lorsalix.mps;

import com.lorsalix.util.HealthMonitor;
import com.lorsalix.util.ObjectParser;
import com.lorsalix.util.ObjectParsing;
import com.lorsalix.util.ObjectParsingClassMap;

import java.util.Map;

public class MPSHealthMonitor extends HealthMonitor {
    
    /**
     * Standard CVS id.
     */

    public static final String
	version_string =
		"$Id: MPSHealthMonitor.java,v 1.4 2007/03/08 18:50:41 rroe Exp $";
    
    /**
     * Must stay declared before MyObjectParser: static fields initialize in order, so the parser's
     * call to MyClassAliasList builds the map after this null is assigned rather than having it
     * wiped afterwards.
     */
    private static ObjectParsingClassMap MyClassAliasListRef = null;
    public static final ObjectParser MyObjectParser =
		new ObjectParser(MyClassAliasList(), MPSHealthMonitor.class);
    
    /* ********************************************************************** */
    /* ********************************************************************** */
    /* ********************************************************************** */

    @SuppressWarnings("unchecked")
	public static ObjectParsingClassMap MyClassAliasList() {
	// Locking a shared constant makes the lazy build happen once even when first calls are
	// concurrent.
	synchronized (version_string) {
	    if (MyClassAliasListRef == null) {
		MyClassAliasListRef =
		    new ObjectParsingClassMap(HealthMonitor.MyClassAliasList());
		MyClassAliasListRef.addAlias("MPSModule", MPSHealthMonitorOutputSpecModule.class);
	    }
	}
	
	return MyClassAliasListRef;
    }

    /* ********************************************************************** */
    /* ********************************************************************** */
    /* ********************************************************************** */

    public MPSHealthMonitor() {
	// The cast picks the Map overload over the String one, giving no params with start enabled.
	this((Map) null);
    }

    public MPSHealthMonitor(String params) {
	this(MyObjectParser.mapFromString(params), true);
    }
    
    public MPSHealthMonitor(String params, boolean do_start)  {
	this(MyObjectParser.mapFromString(params), do_start);
    }
    
    public MPSHealthMonitor(Map params) {
	this(params, true);
    }
    
    public MPSHealthMonitor(Map params, boolean do_start) {
	// Map-based constructors use the name "HealthMonitor" and start by default; the constructors
	// taking a name never call start.
	this("HealthMonitor", params);

	if (do_start) {
	    start();
	}
    }

    public MPSHealthMonitor(String name, String params) {
	this(name, MyObjectParser.mapFromString(params));
    }

    @SuppressWarnings("unchecked")
	public MPSHealthMonitor(String name, Map params) {
	super(name, params);
    }

    /* ********************************************************************** */
    /* ********************************************************************** */
    /* ********************************************************************** */

    protected Object object_from_string(String spec) {
	// Uses the extended alias map so "MPSModule" specs resolve to the module output spec.
	return ObjectParsing.ObjectFromString(this, spec, MyClassAliasList());
    }


}
