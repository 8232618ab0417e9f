package com.lorsalix.mps;

import org.w3c.dom.Node;

/**
   The class from which all MPSControler Signal Generators 
   should be derived.  Signal Generators are modules which 
   generate signals to be dispatched into the controler.

   The XML configuration for an MPSSignalGenerator follows
   the MPSModule format with the following
   additional <i>init-params</i>:

<pre>
   <i>&lt;init-params&gt;</i>
      &lt;What&gt;{@value #what_text}&lt;/What&gt;
      &lt;Payload&gt;{@value #payload_text}&lt;/Payload&gt;
   &lt;/init-params&gt;
</pre>
   @see MPSModule
*/

 public abstract class MPSSignalGenerator
        extends MPSInputModule
 {
 ///////////////////////////////////////////
 // variable definitions
 ///////////////////////////////////////////

   public static final String version_string =
   "$Id: MPSSignalGenerator.java,v 1.4 2007/02/08 22:10:48 jdoe Exp $";

   /**
    * Tag names for the init-params. The text constants appear in the class documentation.
    */
   public static final String payload_XMLTag = "Payload";
   public static final String payload_text = "Specifies the payload to be passed along with the signal.  Optional.";
   public static final String what_XMLTag = "What";
   public static final String what_text = "Specifies the signal \"what\" name.  Optional.  Default is the module name.";

  // values -------------------------------------------
   public Node payload;


  // inside -------------------------------------------
  /** A parameter defining the type of signals to
      generate.  The default is the MPSModule_name
      value.
    */
    public String what;


 ///////////////////////////////////////////
 // public methods
 ///////////////////////////////////////////

 /** Constructor for subclasses.
 */
   public MPSSignalGenerator()
   {
        daemon_process = true; // no processing input queue
        free_throttle = 0.0; // no throttling checks
        payload = null;
        what = null;
   }

 /**  Returns the non-null java.lang.String
      used in instigating the signal.
      If the "what" field is null, then it
      is set to the MPSModule_name.
    */
  protected synchronized String get_what()
  {
    // The default is fixed on first use, so a later change to MPSModule_name does not alter an
    // already set what.
    if (what == null)
    {
      what = MPSModule_name;
    }
    return what;
  }

 /** Returns a non-null MPSSignal.  The
     source and what fields are filled.
  */
  protected synchronized MPSSignal gen_signal()
  {
    // The source is this generator. The payload is the configured Node, or null when none was set.
    return new MPSSignal(this, get_what(), payload);
  }

 /**  Automatically generates and dispatchs the
      object returned by gen_signal.
   */
  protected synchronized void dispatch_signal()
  {
    dispatch(gen_signal());
  }

 }
