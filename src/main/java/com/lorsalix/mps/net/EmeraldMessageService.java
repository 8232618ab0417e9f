/*
 * Builds EMERALD messages from registry templates, using configuration that processInitNode reads
 * from XML before init acts on it. A look-up by name first tries the name map, where each
 * MessageIdentifier caches its TemplateEntry, and otherwise reads the name as a numeric ID. An ID
 * resolves a template in the global registry or in a named interface's registry. Each distinct
 * template gets one TemplateEntry in lookup_list: static modifiers change a deep copy of it once,
 * and dynamic modifiers are recorded. Each getMessage that finds a usable template deep-copies it
 * again and runs the recorded dynamic message and field modifiers on that copy.
 */
package com.lorsalix.mps.net;

import com.lorsalix.emerald.message.EmeraldException;
import com.lorsalix.emerald.message.EmeraldInterface;
import com.lorsalix.emerald.message.EmeraldMessage;
import com.lorsalix.emerald.message.EmeraldMessageField;
import com.lorsalix.emerald.message.EmeraldMessageFieldTypes;
import com.lorsalix.emerald.message.EmeraldMessageSpecifierCollection;
import com.lorsalix.emerald.message.EmeraldParsing;
import com.lorsalix.emerald.message.EmeraldTemplateRegistry;
import com.lorsalix.mps.MPSService;
import com.lorsalix.util.ObjectParsing;
import com.lorsalix.util.ObjectParsingClassMap;
import com.lorsalix.util.XMLSupport;

import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Node;

public class EmeraldMessageService extends MPSService implements EmeraldMessageFieldTypes
    {
    public static final String version_string =
	"$Id: EmeraldMessageService.java,v 1.5 2007/12/04 23:04:30 jdoe Exp $";
    
    /**
     * Ends with a dot so that alias targets can append a bare class name.
     */
    public static final String PackagePrefix = 
	EmeraldMessageService.class.getPackage().getName() + ".";
        
    /**
     * Null until the first MyClassAliasList call, then shared by every instance.
     */
    private static ObjectParsingClassMap MyClassAliasListRef = null;
    public static ObjectParsingClassMap MyClassAliasList() {
	// Builds the alias map once, under a lock shared by all instances, so concurrent first callers
	// see a single map. It extends EmeraldParsing's aliases with short names for this package,
	// e.g. "EMSMFromMap" becomes com.lorsalix.mps.net.EmeraldMSMFromMap.
	synchronized (EmeraldMessageService.version_string) {
	    if (MyClassAliasListRef == null) {
		ObjectParsingClassMap map = new ObjectParsingClassMap(
		    EmeraldParsing.MyClassAliasList());

	        map.addAlias("EMSFCurTimeStamp", 
	            PackagePrefix + "EmeraldMSFCurTimeStamp");
	        map.addAlias("EMSMFromMap", 
	            PackagePrefix + "EmeraldMSMFromMap");
	        map.addAlias("EMSMFromService", 
	            PackagePrefix + "EmeraldMSMFromService");
		    
		MyClassAliasListRef = map;
	    }
	}
	return MyClassAliasListRef;
    }
    // Default constructor for sub-classes...
    public EmeraldMessageService()
        {
        }
        
    /**
     * init runs after processInitNode so that whatever the node configures is in place before
     * specifications load, modifier names resolve and interfaces activate.
     */
    public EmeraldMessageService(Node xmlNode) throws Exception
        {
        this();
        processInitNode(xmlNode);
        init();
        }

    /**
     * -1 leaves the field count unspecified, and a null interface selects the global registry in
     * findTemplate.
     */
    public synchronized EmeraldMessage getTemplate(String message_name)
	{
	return getTemplate(message_name, -1, null);
	}
    
    public synchronized EmeraldMessage getTemplate(
	String message_name, int num_fields)
	{
	return getTemplate(message_name, num_fields, null);
	}
    
    /**
     * Returns the entry's shared template object, not a copy, so any change to it reaches every
     * later getMessage copy. It already carries static modifier changes, and it is null if the
     * deep copy in fillTemplateEntry failed.
     */
    public synchronized EmeraldMessage getTemplate(
	String message_name, int num_fields, String interface_name)
	{
	EmeraldMessage ret_val = null;
	TemplateEntry te = getTemplateEntry(message_name, num_fields, interface_name);  
	if ((te != null) && (te.template != null)) {
	    ret_val = te.template;
	    }    // if ((te != null) && (te.template != null)) //
	return ret_val;
	}
	
    /**
     * Unlike getTemplate, returns a fresh deep copy with dynamic modifiers applied, or null when
     * no template is found or copying fails.
     */
    public synchronized EmeraldMessage getMessage(String message_name)
	{
	return prepopulateMessage(getTemplateEntry(message_name, -1, null));
	}
    
    public synchronized EmeraldMessage getMessage(String message_name, int num_fields)
	{
	return prepopulateMessage(getTemplateEntry(message_name, num_fields, null));
	}
    
    public synchronized EmeraldMessage getMessage(
	String message_name, int num_fields, String interface_name)
	{
	return prepopulateMessage(
	    getTemplateEntry(message_name, num_fields, interface_name));
	}
	
    /**
     * The ID overloads skip the name map and go straight to the registry look-up.
     */
    public synchronized EmeraldMessage getMessage(long message_id)
	{
	return prepopulateMessage(getTemplateEntry(message_id, -1, null));
	}
    
    public synchronized EmeraldMessage getMessage(long message_id, int num_fields)
	{
	return prepopulateMessage(getTemplateEntry(message_id, num_fields, null));
	}
    
    public synchronized EmeraldMessage getMessage(
	long message_id, int num_fields, String interface_name)
	{
	return prepopulateMessage(
	    getTemplateEntry(message_id, num_fields, interface_name));
	}

    public synchronized void loadGlobalRegistry(String resource)
	{
	// A count mismatch is only logged, and any throwable is logged and swallowed, so init goes on
	// to the remaining resources.
	try {
	    int num_parse = specs.parse_resource(resource);
	    if (num_parse > 0) {
		int num_reg = specs.register_templates(null);
		if (num_reg != num_parse) {
		    logError("Only " + num_reg + " of " + num_parse + 
			" templates registered.");
		    }    // if (num_reg != num_parse) //
		}    // if (num_parse > 0) //
	    }
	catch (Throwable t) {
	    logError("Failed to load specifications from resource: " + resource);
	    logError(t);
	    }
	}
	
    /**
     * Three steps in order: load the global specification resources, reconcile each
     * MessageModifier's name with the name map, then activate each interface.
     */
    protected void init() throws Exception
	{
	if (gl_reg_specs != null) {
	    for (int i=0 ; i<gl_reg_specs.length ; i++) {
		// Null and empty resource names are skipped.
		if ((gl_reg_specs[i] != null) && (! gl_reg_specs[i].equals(""))) {
		    loadGlobalRegistry(gl_reg_specs[i]);
		    }
		}
	    }    // if (gl_reg_specs != null) //
	if (modifiers != null) {
	    for (int i=0 ; i<modifiers.length ; i++) {
		// Only message modifiers carry a message name to resolve; field modifiers are matched by
		// field name later.
		if (modifiers[i] instanceof MessageModifier) {
		    MessageModifier mm = (MessageModifier)modifiers[i];
		    if (mm.message_name != null) {
			MessageIdentifier mid = findIdentifier(mm.message_name);
			// A mapped name wins. An unset ID (0) takes the mapped ID, and a different ID is
			// overwritten with a warning: a name mapped to 0x20 on a modifier with message_id 0x10
			// ends up as 0x20.
			if (mid != null) {	// The specified name has a mapped ID...
			    if (mm.message_id == 0) {
		    		mm.message_id = mid.message_id;
			    } else if (mm.message_id != mid.message_id) {
				logWarning("Message call-back name reference " + mm.message_name + 
				    " overrides message ID attibute: " + mm.message_id + 
				    ", replaced by " + mid.message_id);
			    	mm.message_id = mid.message_id;
			    	}
			    // The mapped field count always replaces the modifier's own, even when the mapped
			    // value is -1.
			    mm.num_fields = mid.num_fields;
			    
			} else {	// The specified name was not found in the name map...
			    String message = 
				"Message call-back message name reference not found: " + mm.message_name;
			    // An unknown name is fatal only while message_id is still 0, because matches
			    // treats 0 as any ID. When an ID is set, the modifier keeps it and only a warning
			    // is logged.
			    if (mm.message_id == 0) {
		        	throw get_exception(message);
			        }
			    
			    logWarning(message);
			    }    
		    	}    // if (mm.message_name != null) //
		    }    // if (modifiers[i] instanceof MessageModifier) //
		}    // for (int i=0 ; i<modifiers.length ; i++) //
	    }    // if (modifiers != null) //
	if (interfaces != null) {
	    for (int i=0 ; i<interfaces.length ; i++) {
		// activate returns the transport count; a result of zero or less only warns, and the
		// interface stays in the array.
		int nt = interfaces[i].activate();
		if (nt <= 0) {
		    logWarning("Interface " + interfaces[i].get_interface_name() + 
			" has no transports.");
		    }
		}
	    }
	}

    // Given a message name, find the message identifier based on the name 
    // mapping...
    protected MessageIdentifier findIdentifier(String message_name)
	{
	// Linear scan where the first equal name wins, so a duplicate name shadows later entries.
	// Returns null for a null name or a null map.
	MessageIdentifier ret_val = null;
	if ((name_map != null) && (message_name != null)) {
	    for (int i=0 ; i<name_map.length ; i++) {
		if (message_name.equals(name_map[i].message_name)) {
		    ret_val = name_map[i];
		    break;
		    }
		}
	    }    // if ((name_map != null) && (message_name != null)) //
	return ret_val;
	}
	
    /**
     * Protected so a subclass can choose the exception type thrown by init and by the modifier
     * constructors.
     */
    protected Exception get_exception(String message)
	{
	return new EmeraldException(message);
	}
	
    protected EmeraldMessage findTemplate(long message_id, int num_fields, String interface_name)
	{
	EmeraldTemplateRegistry registry = EmeraldTemplateRegistry.GlobalRegistry;
	if (interface_name != null) {
	    EmeraldInterface iface = EmeraldInterface.FindInterface(interface_name);
	    if (iface != null) {
		registry = iface.get_registry();
	    } else {
		logError("Interface not found: " + interface_name);
		}
	    }
	return registry.findTemplate(message_id, num_fields);
	}
    
    protected TemplateEntry getTemplateEntry(String message_name, int num_fields, String interface_name)
	{
	TemplateEntry ret_val = null;
	if (message_name != null) {
	    // First, check the name mappings...
	    if (name_map != null) {
		// Each entry with an equal name is tried until one resolves, so duplicate names act as
		// fallbacks here, unlike in findIdentifier. A map entry uses its own ID, field count and
		// interface, and the caller's num_fields and interface_name are ignored.
		for (int i=0 ; i<name_map.length ; i++) {
		    if (message_name.equals(name_map[i].message_name)) {
			ret_val = name_map[i].getTemplate();
			if (ret_val != null) {
			    break;
		    	    }
			}
		    }    // for (int i=0 ; i<name_map.length ; i++) //
		}    // if (name_map != null) //
	    // Only when the map gives nothing is the name read as an ID. A parsed ID must pass
	    // ValidMessageID and then uses the caller's field count and interface; a parse failure is
	    // logged at low level and yields null.
	    if (ret_val == null) {
		try {
		    long msg_id = ParseLong(message_name);
		    if (EmeraldMessage.ValidMessageID(msg_id)) {
			ret_val = getTemplateEntry(msg_id, num_fields, interface_name);
			}
		    }
		catch (Throwable t) {
		    logInformative("Unable to translate message ID " + 
			message_name + " into a template entry.");
		    logTrivial(t);
		    }    // catch (Throwable t) //
		}    // if (ret_val == null) //
	    }
	return ret_val;
	}
	
    protected TemplateEntry getTemplateEntry(long message_id, int num_fields, String interface_name)
	{
	TemplateEntry ret_val = null;
	// Entries are keyed by the identity of the registry's template object, so there is one entry
	// per distinct template whether it is reached by name, ID or interface.
	EmeraldMessage template = findTemplate(message_id, num_fields, interface_name);
	if (template != null) {
	    if (lookup_list != null) {
		Iterator iter = lookup_list.iterator();
		while (iter.hasNext()) {
		    TemplateEntry entry = (TemplateEntry) iter.next();
		    if (entry.original == template) {
			ret_val = entry;
			break;
			}
		    }
		}
	    // The entry is listed before fillTemplateEntry runs, so if its deep copy fails it stays
	    // listed with a null template and is returned as-is by later look-ups.
	    if (ret_val == null) {
		ret_val = new TemplateEntry(template);
		if (lookup_list == null) {
		    lookup_list = new Vector();
		    }
		lookup_list.add(ret_val);
		fillTemplateEntry(ret_val);
		}
	    }
	return ret_val;
	}
	
    protected boolean potentialTemplateMods()
	{
	boolean ret_val = false;
	if (modifiers != null) {
	    for (int i=0 ; i<modifiers.length ; i++) {
		// True when any modifier is static, whether or not it matches this particular template.
		if (modifiers[i].isStatic()) {
		    ret_val = true;
		    break;
		    }
		}    // for (int i=0 ; i<modifiers.length ; i++) //
	    }    // if (modifiers != null) //
	return ret_val;
	}
	
    protected void fillTemplateEntry(TemplateEntry entry)
	{
	// Copying before static updates leaves the registry's original object unchanged, since
	// original keeps pointing at it.
	if (potentialTemplateMods()) {
	    try {
	        entry.template = entry.template.deepCopy();
		}
	    catch (Throwable t) {
		logError("Failed to make deep copy of template: " + entry.original);
	        logError(t);
		entry.template = null;
		// The entry is left with a null template, which getTemplate and prepopulateMessage both
		// treat as no template.
		return ;
		}
	    }

	if (modifiers != null) {
	    Vector temp_list = new Vector();

	    // First, handle message modifiers...
	    for (int i=0 ; i<modifiers.length ; i++) {
		// FieldModifier keeps Modifier's matches(EmeraldMessage), which returns false, so only
		// MessageModifier instances pass here, and the cast below holds.
		if (modifiers[i].matches(entry.template)) {
		    if (modifiers[i].isStatic()) {
		        modifiers[i].update(entry.template);
		    } else {
			temp_list.add(modifiers[i]);
		        }
		    }
		}
	    int num = temp_list.size();
	    if (num > 0) {	// There are dynamic message modifiers...
		entry.dyn_cb_msg = new MessageModifier[num];
		for (int i=0 ; i<num ; i++) {
		    entry.dyn_cb_msg[i] = (MessageModifier)temp_list.get(i);
		    }
		// Cleared so the same vector can collect the field modifiers next.
		temp_list.clear();
		}    // if (num > 0) //

	    // Now handle field modifiers...
	    if (entry.template.fields != null) {
		// A modifier is added once, however many fields it matches, as updateFields offers each
		// listed modifier every field.
		selectFields(entry.template.fields, temp_list);
	        num = temp_list.size();
	        if (num > 0) {	// There are dynamic field modifiers...
		    entry.dyn_cb_field = new FieldModifier[num];
		    for (int i=0 ; i<num ; i++) {
		        entry.dyn_cb_field[i] = (FieldModifier)temp_list.get(i);
			}    // for (int i=0 ; i<num ; i++) //
		    }    // if (num > 0) //
		}    // if (entry.template.fields != null) //
	    }    // if (modifiers != null) //
	}
    
    protected EmeraldMessage prepopulateMessage(TemplateEntry entry)
	{
	EmeraldMessage ret_val = null;
	if ((entry != null) && (entry.template != null)) {
	    // Message modifiers run before field modifiers on the copy. A throwable from copying is
	    // logged and null is returned; errors from callbacks are caught inside each modifier's
	    // update.
	    try {
		ret_val = entry.template.deepCopy();
		if (ret_val != null) {
		    if (entry.dyn_cb_msg != null) {
			for (int i=0 ; i<entry.dyn_cb_msg.length ; i++) {
		            entry.dyn_cb_msg[i].update(ret_val);
			    }
			}    // if (entry.dyn_cb_msg != null) //
		    if ((ret_val.fields != null) && (entry.dyn_cb_field != null)) {
			updateFields(ret_val.fields, entry.dyn_cb_field);
			}
		    }    // if (ret_val != null) //
		}    // try ... //
	    catch (Throwable t) {
		logError("Failed to obtain message from " + entry.template);
		logError(t);
		}
	    }
	return ret_val;
	}
	
    /**
     * Unnamed fields are not offered to the modifiers, which matters because FieldModifier.matches
     * dereferences the name. Their nested fields still are, since the vector recursion runs
     * regardless.
     */
    protected void updateFields(EmeraldMessageField[] fields, FieldModifier[] list)
	{
	for (int i=0 ; i<fields.length ; i++) {
	    if (fields[i].name != null) {
	        for (int ii=0 ; ii<list.length ; ii++) {
		    list[ii].update(fields[i]);
		    }
	        }	// if (fields[i].name != null) //
	    if ((fields[i].fType == EMFT_VECTOR) && 
		(fields[i].value != null) && 
		(fields[i].value instanceof EmeraldMessageField[])) {
		updateFields((EmeraldMessageField[])fields[i].value, list);
		}
	    }
	}
	
    /**
     * Walks nested vector fields the same way updateFields does. Static field modifiers change the
     * template's fields now, and dynamic ones are collected. Only FieldModifier overrides matches
     * for fields, so only field modifiers reach temp_list. modifiers must be non-null, which the
     * caller's branch ensures.
     */
    protected void selectFields(EmeraldMessageField[] fields, Vector temp_list)
    	{
	if (fields != null) {
	    for (int i=0 ; i<fields.length ; i++) {
		if (fields[i].name != null) {
		    for (int ii=0 ; ii<modifiers.length ; ii++) {
			if (modifiers[ii].matches(fields[i])) {
			    if (modifiers[ii].isStatic()) {
		    	        modifiers[ii].update(fields[i]);
			    } else if (! temp_list.contains(modifiers[ii])) {
				temp_list.add(modifiers[ii]);
		    	        }
			    }
			}	// for (int ii=0 ; ii<modifiers.length ; ii++)
		    }	// if (fields[i].name != null)
		if ((fields[i].fType == EMFT_VECTOR) && 
		    (fields[i].value != null) && 
		    (fields[i].value instanceof EmeraldMessageField[])) {
		    selectFields((EmeraldMessageField[])fields[i].value, temp_list);
		    }
		}
	    }    // if (fields != null) //
	}

    // ///////////////////////////////////////////
    // Instance variables
    // ///////////////////////////////////////////
    public static final String gl_reg_specs_XMLTag = "Global_Specifications";
    public static final String gl_reg_specs_text = "The service can add specification templates to the global registry by providing a list of resource files to be loaded.  Optional (default: no templates added).";
    /**
     * Resource names that init passes, in order, to loadGlobalRegistry.
     */
    public String[]	gl_reg_specs = null;

    public static final String interfaces_XMLTag = "Interfaces";
    public static final String interfaces_text = "Provides the ability to create active EMERALD interfaces for reference in other locations, such as input and/or output modules.  Each child XML node defines an EMERALD interface with the same name as the XML tag of the child.  See EmeraldInterfaceXML for further parameters.  Optional (default: no interfaces).";
    /**
     * init activates each of these.
     */
    public EmeraldInterfaceXML[]    interfaces = null;

    public static final String modifiers_XMLTag = "Modifiers";
    public static final String modifiers_text = "Call-backs can be registered with the service to modify either entire messages or individual message fields by name for each message returned by the service.  Static call-backs modify message template specifications the first time a template look-up succeeds.  Dynamic call-backs (the default) modify each message returned by the service.  Optional (default: no call-backs).";
    /**
     * Holds MessageModifier and FieldModifier instances as built by ModifierFactory; array order
     * sets the order in which callbacks run.
     */
    public Modifier[]	modifiers = null;

    public static final String name_map_XMLTag = "Name_Map";
    public static final String name_map_text = "The service can be configured to map message names into a message ID, number of fields, and interface name to use when getting a message template.  Optional (default: an empty map).";
    /**
     * Scanned linearly by findIdentifier and by getTemplateEntry.
     */
    public MessageIdentifier[] name_map = null;
    
    /**
     * One collection shared by every loadGlobalRegistry call.
     */
    protected 		EmeraldMessageSpecifierCollection	specs = new EmeraldMessageSpecifierCollection();
    /**
     * Holds TemplateEntry objects; entries are only added, never removed.
     */
    protected 		Vector					lookup_list = null;

    // ///////////////////////////////////////////
    // Inner Classes
    // ///////////////////////////////////////////
    public class TemplateEntry
	{
	/**
	 * The registry's object, used as the identity key when searching lookup_list.
	 */
	protected	EmeraldMessage		original;
	/**
	 * Starts equal to original, is replaced by a deep copy when any static modifier exists, and
	 * becomes null if that copy fails.
	 */
	protected	EmeraldMessage		template;
	/**
	 * Dynamic modifiers that prepopulateMessage runs on every copy; null when there are none.
	 */
	protected	MessageModifier[]	dyn_cb_msg = null;
	protected	FieldModifier[]		dyn_cb_field = null;
	
	public TemplateEntry(EmeraldMessage template)
	    {
	    original = template;
	    this.template = template;
	    }
	}
	
    public class MessageIdentifier
	{
	protected String		message_name;
	protected long			message_id;
	protected int			num_fields;
	protected String		interface_name;
	protected TemplateEntry	template;
	
	/**
	 * The XML tag name becomes the message name. message_id is required, with bounds 1 and
	 * MaxMessageID; num_fields defaults to -1, meaning unspecified.
	 */
	public MessageIdentifier(Node node) throws Exception
	    {
	    message_name = node.getNodeName();
	    message_id = XMLSupport.RequiredLongAttribute(node, "message_id", 1, EmeraldMessage.MaxMessageID);
	    num_fields = XMLSupport.GetIntAttribute(node, "num_fields", -1, 65535, -1);
	    interface_name = XMLSupport.GetAttribute(node, "interface");
	    template = null;
	    }
	    
	public synchronized TemplateEntry getTemplate()
	    {
	    // Resolves once and caches the result. A failed look-up leaves template null, so the next
	    // call tries again.
	    if (template == null) {
		template = getTemplateEntry(message_id, num_fields, interface_name);
		}
	    return template;
	    }
	    
	public String attributesString()
	    {
	    // For example, ID 255 with 3 fields and no interface gives " message_id='0xff'
	    // num_fields='3'".
	    String ret_val = " message_id='0x" + Long.toHexString(message_id) + "'";
	    if (num_fields >= 0) {
		ret_val += " num_fields='" + num_fields + "'";
		}
	    if (interface_name != null) {
		ret_val += " interface='" + interface_name + "'";
		}
	    return ret_val;
	    }
	    
	public String toString()
	    {
	    return "<" + message_name + attributesString() + " />";
	    }
	}

    public MessageIdentifier MessageIdentifierFactory(Node node) throws Exception
	{
	return new MessageIdentifier(node);
	}
	
    public class Modifier
	{
	protected boolean	is_static;
	protected String	node_name;
	protected String	callback_string;
	
	/**
	 * Every modifier needs a callback attribute, and static defaults to false, which makes the
	 * modifier dynamic.
	 */
	public Modifier(Node node) throws Exception
	    {
	    node_name = node.getNodeName();
	    callback_string = XMLSupport.GetAttribute(node, "callback");
	    is_static = XMLSupport.GetBoolAttribute(node, "static", false);
	    if (callback_string == null) {
		throw get_exception(node_name + " modifier with no call-back attribute");
		}
	    }
	    
	protected Object objectFromString(Class classType) throws Exception
	    {
	    // Builds the callback object from the attribute text with this service and the alias map,
	    // rejecting a null result or an object of the wrong type.
	    Object obj = ObjectParsing.ObjectFromString(EmeraldMessageService.this,
		callback_string, MyClassAliasList(), classType);
	    if (obj == null) {
		throw get_exception(getClass().getName() + 
		    " with invalid call-back attribute: " + this);
		}
	    if (! classType.isInstance(obj)) {
		throw get_exception(getClass().getName() + 
		    " with invalid call-back attribute: " + this + 
		    " parsed object: " + obj);
		}
	    return obj;
	    }

	public boolean isStatic()  { return is_static;  }
	
	public String toString()
	    {
	    return "<" + node_name + attributesString() + " />";
	    }
	    
	/**
	 * The base matches methods return false, so each subclass only takes part in the kind of
	 * look-up it overrides.
	 */
	public boolean matches(EmeraldMessageField f)
	    {
	    return false;
	    }
	public boolean matches(EmeraldMessage message)
	    {
	    return false;
	    }
	    
	public void update(EmeraldMessageField f) { }
	public void update(EmeraldMessage m) { }

	public String attributesString()
	    {
	    String ret_val = " callback='" + callback_string + "'";
	    if (is_static) {
		ret_val += " static='true'";
		}
	    return ret_val;
	    }
	}	// public class Modifier extends Object //
	
    public class MessageModifier extends Modifier
    	{
	protected EmeraldMessageServiceMessageSet callback;
        protected String message_name;
        protected long   message_id;
        protected int    num_fields;
	
	public MessageModifier(Node node) throws Exception
	    {
	    super(node);
	    message_name = XMLSupport.GetAttribute(node, "name");
	    // 0 is the default and matches any ID; init may replace it and num_fields with values from
	    // the name map.
	    message_id = XMLSupport.GetLongAttribute(node, "message_id", 0, EmeraldMessage.MaxMessageID, 0);
	    num_fields = XMLSupport.GetIntAttribute(node, "num_fields", -1, 65535, -1);
	    callback = (EmeraldMessageServiceMessageSet)objectFromString(
		EmeraldMessageServiceMessageSet.class);
	    }
	    
	public boolean matches(EmeraldMessage message)
	    {
	    // For example, message_id 0 with num_fields 4 matches any message that has four fields.
	    boolean ret_val = ((message_id == 0) || (message_id == message.messageID));
	    if (ret_val && (num_fields >= 0)) {
		ret_val = (num_fields == message.numFields());
		}
	    return ret_val;
	    }
	public void update(EmeraldMessage message)
	    {
	    // prepopulateMessage calls update without checking, so the match is tested here. A
	    // callback error is logged and not rethrown.
	    if (matches(message)) {
		try {
		    callback.setEmeraldMessage(message, is_static);
		    }
		catch (Throwable t) {
		    logError("Callback failed on " + message + " for " + this);
		    logError(t);
		    }
		}
	    }

	public String attributesString()
	    {
	    String ret_val = "";
	    if (message_name != null) {
		ret_val = " name='" + message_name + "'";
	    	}
	    // An ID of 0, meaning any ID, is left out of the string.
	    if (message_id > 0) {
		ret_val += " message_id='0x" + Long.toHexString(message_id) + "'";
	    	}
	    if (num_fields >= 0) {
		ret_val += " num_fields='" + num_fields + "'";
		}
	    return ret_val + super.attributesString();
	    }
	}	// public class MessageModifier extends Modifier //
	
    public class FieldModifier extends Modifier
	{
	protected EmeraldMessageServiceFieldSet	callback;
	protected String 			field_name;
	
	public FieldModifier(Node node) throws Exception
	    {
	    super(node);
	    field_name = XMLSupport.GetAttribute(node, "name");
	    // The exception text includes this modifier's attributes, including the null name.
	    if (field_name == null) {
		throw get_exception("FieldModifier missing name attribute: " + this);
		}
	    callback = (EmeraldMessageServiceFieldSet)objectFromString(
		EmeraldMessageServiceFieldSet.class);
	    }
	    
	public boolean matches(EmeraldMessageField f)
	    {
	    // An exact, case-sensitive comparison; callers never pass a field with a null name.
	    return f.name.equals(field_name);
	    }
	    
	public void update(EmeraldMessageField f)
	    {
	    if (matches(f)) {
		try {
		    callback.setEmeraldField(f, is_static);
		    }
		catch (Throwable t) {
		    logError("Callback failed on " + f + " for " + this);
		    logError(t);
		    }
		}
	    }

	public String attributesString()
	    {
	    return " name='" + field_name + "'" + super.attributesString();
	    }
	}	// public class FieldModifier extends Modifier //
	
    public Modifier ModifierFactory(Node node) throws Exception
        {
	Modifier ret_val = null;
	String name = node.getNodeName();
	// The child tag chooses the subclass: "field" or "message". Any other tag throws.
	if (name.equals("field")) {
	    ret_val = new FieldModifier(node);
	    } else if (name.equals("message")) {
	    ret_val = new MessageModifier(node);
	    } else {
		throw get_exception("Unrecognized modifier node: " + name);
	    	}
	return ret_val;
	}
    }
