package com.lorsalix.mps;

import com.lorsalix.util.XMLSupport;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**  
  The class from which all MPSControler modules should be 
  derived.  MPSControler calls the <code>processInitNode(Node)</code>
  method of derived clases to let them fill their internal
  variables from the XML configuration file.  It is customary to
  derive a module from an existing MPS class.  For example, 
  all "input" modules, that is those which will run in their own
  thread and process an input queue, should derive themselves
  from the class <code>MPSInputModule</code>.

  The XML configuration for an MPSModule follows a standard format:
  <pre>
   &lt;module&gt;
      &lt;name&gt;The module nickname&lt;/name&gt;
      <i>&lt;i&gt;class-specific&lt;i&gt;
      </i>&lt;init-attribute&gt;
      &lt;class&gt;The full class name of the desired module class&lt;/class&gt;
      &lt;/init-attribute&gt;
      <i>&lt;init-params&gt;
        &lt;i&gt;class-specific&lt;/i&gt;
      &lt;/init-params&gt;</i>
   &lt;/module&gt;
  </pre>

  Use a <i>id</i> attribute of &lt;module&gt; to uniquely identify it
  for reference during the module's construction.

  The &lt;name&gt; is optional and is used in logs and diagnostics.

  Use the <i>init-attribute</i> program element to set the
  module's user pair attribute(s)

  Use the <i>init-params</i> program element to set the
  module's parameters.  The format is:
     &lt;init-params&lt;
      &lt;&lt;i&gt;param-xml-tag&gt;param value&lt;/&lt;i&gt;param-xml-tag&gt;
     &lt;/init-params&gt;
  The possible parameter values are class specific.  They are 
  explained for each MPSModule.

  The set of generic &lt;init-attribute&gt; XML tags names and there
  meanings for all MPSModules are given below.
<pre>
  &lt;name&gt; - Like the &lt;id&gt; attribute, if the module requires
                a reference by other modules for module to module communication, 
                (ie trengiver, etc)
                an arbitrary nickname is established in the &lt;name&gt;.
                The &lt;name&gt; is used as a key into a module lookup table
                and should be unique.

  &lt;class&gt; - The full class name of the module's class.

  &lt;enable&gt; - true or false
                If present, overrides when the given module loads.
                By default or when set true, the module
                is loaded and started.  When set to false
                the module is not loaded for the run.

  &lt;requires&gt; - Can be used several times.  It must be set to 
                the &lt;id&gt; attribute of an already loaded and
                defined module.  It is used to declared module 
                interdependancy.  The MPS framework will not attempt
                to load the module, until the required modules present in
                &lt;requires&gt; have been loaded and started.

  &lt;progress_report_in&gt; - the number of input messages after which
                a diagnotic log message is given.  The default is no
                reporting.

  &lt;progress_report_out&gt; - the number of output messages after which
                a dispatch diagnostic log message is given.  The default is no
                reporting.

  &lt;progress_report_to&gt; - The module name of where the progress
                log messages are sent.

  &lt;thread&gt; - true or false.  Whether the module is an input
               module and process on a queue or processes directly.
               For MPSInputModules, it defaults to true.  For MPSProcessModules
               it defaults to false.

  &lt;thread_priority&gt; - One of the Thread.MAX_PRIORITY, Thread.NORM_PRIORITY
               or Thread.MIN_PRIORITY.  The default for MPSInputModules is
               Thread.NORM_PRIORITY and Thread.MIN_PRIORITY for MPSProcessModules

  &lt;thread_queue_limit&gt; - non-daemon only, and the maximum
               the size of the thread queue (default Integer.MAX_VALUE)
               before the module is paused.

  &lt;thread_queue_resume&gt; - non-daemon only, and the resume size
               of the thread queue (default is 0)
               when the module is resumed.  Must be smaller then
               thread_queue_limit.
</pre>
  @see MPSInputModule
*/

public abstract class MPSModule
       extends XMLSupport
{
///////////////////////////////////////////
// class definitions
///////////////////////////////////////////

  public static final String version_string =
  "$Id: MPSModule.java,v 1.14 2007/02/08 22:10:48 jdoe Exp $";

///////////////////////////////////////////
// variable definitions
///////////////////////////////////////////

  // initialization -------------------------------------------
  // set in processInitNode
    public int initialization_errors = 0;

  // inside -------------------------------------------
  // used inside the module
    public String my_class_name = getClass().getName();
    /**
     * Starts as the very same String object as my_class_name. toString compares references to tell
     * whether a name was ever assigned.
     */
    public String MPSModule_name = my_class_name;


///////////////////////////////////////////
// public methods
///////////////////////////////////////////

/**
   Takes the XML node for the module configuration
   and sets the module parameters.
   @param init_node The XML configuration node with the
          overall module format as follows.
             &lt;module&gt;
               &lt;name&gt;The module nickname&lt;/name&gt;
               <i>&lt;init-attribute</i>
                  &lt;class&gt;The full class name of the desired module class&lt;/class&gt;
               &lt;/init-attribute&gt;
               <i>&lt;init-params&gt;
                  &lt;param-name&gt;param-value&lt;/param-name&gt;</i
               &lt;/init-params&gt;
             &lt;/module&gt;
  */
  public synchronized void processInitNode(Node init_node)
  {
    // Child elements go first and the attributes of init_node second, so a key accepted in both
    // places is handled last as an attribute.
    processInitParams(init_node.getChildNodes());
    processInitAttributes(init_node.getAttributes());
  }

  /** Processes the ineterface "init-attributes" portion of the
      XML node.
      The format for the XML child nodes is as follows:
          &lt;name&gt; - the nickname of the module
          &lt;enable&gt; - true or false
  */
  public synchronized void processInitAttributes(NamedNodeMap init_attributes)
  {
    // Problems here are only logged. Unlike init-params, they never add to initialization_errors,
    // so isGood does not see them.
    int num_attributes = init_attributes.getLength();
    for(int i = 0; i < num_attributes; i++)
    {
      Node node = init_attributes.item(i);
      String node_name = node.getNodeName();

      logTrivial(my_class_name + " XML attribute " + i + " " + GetStringNodeValue(node, 4));

      try {
        // setFromNode is tried for every attribute. The names below are accepted even when it does
        // not handle them, so they never raise the warning.
        boolean handled = setFromNode(node, node_name);
        if(node_name.equals("name"))
        {
          // The name attribute always replaces MPSModule_name, whatever setFromNode did with it.
          MPSModule_name = GetStringNodeValue(node);
          handled = true;
        }
	else if(node_name.equals("class") ||
	        node_name.equals("enable") ||
                node_name.equals("requires") ||
                node_name.equals("progress_report_in") ||
                node_name.equals("progress_report_out") ||
                node_name.equals("progress_report_to") ||
                node_name.equals("thread") ||
                node_name.equals("thread_priority") ||
		node_name.equals("thread_queue_limit") ||
		node_name.equals("thread_queue_resume")
               )
        {
          handled = true;
        }

        if(!handled)
        {
          logWarning("XML init-attributes unrecognized node " + node_name);
        }
      }
      catch (Throwable t)
      {
	logError("XML init-attributes error on node " + node_name);
	logError(t);
	logXMLParamDescription(node, node_name);
      }
    }
  }

  /** Processes the ineterface "init-params" portion of the
      XML node.
      The possible child "param" nodes followed by the
      possible values are class dependent and are explained
      for each MPSModule.
  */
  public synchronized void processInitParams(NodeList init_params)
  {
    // Every node in the list is passed on, whatever its node type.
    int num_params = init_params.getLength();
    for(int i = 0; i < num_params; i++)
    {
      Node node = init_params.item(i);
      String node_name = node.getNodeName();

      logTrivial(my_class_name + " XML param "  + i + " " + GetStringNodeValue(node, 4));

      // Each node adds at most one to initialization_errors: either when nothing handles it or
      // when setting it throws.
      boolean not_set = true;
      try {
        boolean handled = setFromNode(node, node_name);
        if (handled)
          not_set = false;	
	else 
	{
          logError("XML init-params unrecognized node " + node_name);
	  logXMLParamSet();
	}
      }
      catch (Throwable t)
      {
	logError("XML init-params error on node " + node_name);
	logError(t);
	logXMLParamDescription(node, node_name);
	not_set = true;
      }

      if (not_set)
	initialization_errors++;
    }
  }

/**
   Returns whether the Module was able to be instantiated with all
   of the configured information.
  */
  public synchronized boolean isGood()
  {
    // True only if no init-params node failed; attribute problems do not count.
    return initialization_errors == 0;
  }

/** Returns the human identification of this module, used to
    identify the module in log statements and status. At the
    controler level this is the human identification of the module.
    Usually constructed as the class name followed by the module
    name in parentheses followed by the hash identifier of the 
    object.
  */
  public synchronized String toString()
  {
    // Reference comparison on purpose: an assigned name whose text equals the class name still
    // falls back to super.toString().
    if (MPSModule_name != my_class_name)
      return my_class_name + "(" + MPSModule_name + ")@" + hashCode();
    else
      return super.toString();
  }

}
