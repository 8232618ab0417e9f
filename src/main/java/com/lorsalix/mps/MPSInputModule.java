package com.lorsalix.mps;

import com.lorsalix.util.LocalizedText;
import com.lorsalix.util.LoggerThread;
import com.lorsalix.util.Utilities;

import java.util.Iterator;
import java.util.Vector;

// -------------------------------------------------------------------------
/**
 * Class <code>MPSInputModule</code> implements an MPS share object
 * for an MPS module that has asynchronous input capabilities;
 * typically this is a Runnable MPS module (but the module does not
 * need to be thread safe).
 *
 * @hidden Patterns: Encapsulated Implementation
 * @stereotype MPS MPS_Share
 * @metapattern Encapsulated Implementation
 */
public abstract class MPSInputModule extends MPSModule
    implements Runnable, MPSDispatchSource {

    /**
     * Class version string.
     */

    public static final	String version_string =
	"$Id: MPSInputModule.java,v 1.35 2007/03/08 18:50:41 devuser Exp $";

    /**
     * Module created and initialized, but processing has not yet
     * begun.
     */

    public static final String IMS_Created = "Created";

    /**
     * Module initialized with initialize() and various module list
     * initialization methods (e.g.: addDispatcher()), but processing
     * has not yet begun.
     */

    public static final String IMS_Initialized = "Initialized";

    /**
     * Module running.
     */

    public static final String IMS_Running = "Running";

    /**
     * Module processing suspended.
     */

    public static final String IMS_Suspended = "Suspended";
    
    /**
     * Module processing is being terminated.
     */

    public static final String IMS_Stopping = "Stopping";

    /**
     * Module processing has terminated.
     */

    public static final String IMS_Stopped = "Stopped";

    /**
     * Module removed; the <code>remove()</code> method has been called
     * and should not be reinitialized.
     */

    public static final String IMS_Removed = "Removed";

    /**
     * XML tag string for <code>daemon_process</code>.
     *
     * @see #daemon_process
     */

    public static final String daemon_process_XMLTag = "Daemon";

    /**
     * Default value for <code>daemon_process</code>.
     *
     * @see #daemon_process
     */

    public static final boolean daemon_process_default = false;

    /**
     * Explanatory text for the <code>daemon_process</code> parameter in
     * a simple documentation string format.
     */

    public static final String daemon_process_text =
       "Indicates if the input module is a daemon process (boolean true/false). " +
       " The MPS system shuts down when there are no more active non-daemon input modules." +
       "  Optional, defaults to " + daemon_process_default +
       " unless the default is overridden by a derived class.";
  
    /**
     * XML tag string for <code>throttle_limit</code>.
     *
     * @see #free_throttle
     */

    public static final String free_throttle_XMLTag = "FreeThrottle";

    /**
     * Use 2% as the default for JVM free memory.
     */

    public static final double free_throttle_default = 2.00;

    /**
     * Minimum value for free throttle.
     */

    public static final double free_throttle_min = 0.00;

    /**
     * Maximum value for free throttle.
     */

    public static final double free_throttle_max = 75.00;

    /**
     * Explanatory text for the <code>free_throttle</code> parameter in
     * a simple documentation string format.
     */

    public static final String free_throttle_text =
       "Low-memory limit (as a percent of the JVM maximum memory) that throttles input reading." +
       "  If the run() method is not overridden, the memory_check() call is used to" +
       " check for a throttling delay and returns false if the delay has not succeeded in" +
       " a sufficient memory usage reduction (indicating that the read_input() method should" +
       " not be called for this loop iteration." +
       "  Optional, defaults to " + free_throttle_default + " and must be a float in the range from " +
       free_throttle_min + " to " + free_throttle_max + ", inclusive.";
  
    /**
     * XML tag string for <code>thread_priority</code>.
     *
     * @see #thread_priority
     */

    public static final String thread_priority_XMLTag = "Thread_Priority";

    /**
     * Default value for thread priority.
     */

    public static final int thread_priority_default = Thread.NORM_PRIORITY;

    /**
     * Minimum value for thread priority.
     */

    public static final int thread_priority_min = Thread.MIN_PRIORITY;

    /**
     * Maximum value for thread priority.
     */

    public static final int thread_priority_max = Thread.MAX_PRIORITY;

    /**
     * Explanatory text for the <code>thread_priority</code> parameter in
     * a simple documentation string format.
     */

    public static final String thread_priority_text = 
       "The duration of time (in milliseconds) to suspend the input thread " +
       "while waiting for some external event to occur.  Optional, default: " +
       thread_priority_default + " and must be in the range " +
       thread_priority_min + " to " + thread_priority_max + ".";

    /**
     * XML tag string for <code>throttle_available_override</code>.
     *
     * @see #throttle_available_override
     */

    public static final String throttle_available_override_XMLTag = "ThrottleAvailableOverride";

    /**
     * Default value for <code>throttle_available_override</code>.
     *
     * @see #throttle_available_override
     */

    public static final int throttle_available_override_default = 20*1024;

    /**
     * Minimum value for <code>throttle_available_override</code>.
     *
     * @see #throttle_available_override
     */

	public static final int throttle_available_override_min = 0;

    /**
     * Explanatory text for the <code>throttle_available_override</code>
     */

    public static final String throttle_available_override_text =
       "When the low-memory throttling has continued until the interval maximum has been reached " +
       "and the available bytes to read without blocking exceeds this threshold, reads are allowed " +
       "but are paced by waiting the interval maximum between each iteration." +
       "  Optional, defaults to " + throttle_available_override_default + " and must be greater than " +
       throttle_available_override_min + ".";

    /**
     * XML tag string for <code>wait_interval</code>.
     *
     * @see #wait_interval
     */

    public static final String wait_interval_XMLTag = "Wait_Interval";

    /**
     * Default value for <code>wait_interval</code>.
     *
     * @see #wait_interval
     */

    public static final int wait_interval_default = 1000;

    /**
     * Minimum value for <code>wait_interval</code>.
     *
     * @see #wait_interval
     */

    public static final int wait_interval_min = 0;

    /**
     * Maximum value for <code>wait_interval</code>.
     *
     * @see #wait_interval
     */

    public static final int wait_interval_max = 5*60*1000;

    /**
     * Explanatory text for the <code>wait_interval</code> parameter in
     * a simple documentation string format.
     */

    public static final String wait_interval_text = 
       "The duration of time (in milliseconds) to suspend the input thread " +
       "while waiting for some external event to occur (pollinginterval).  " +
       "Must be in the range " +
       wait_interval_min + " to " + wait_interval_max +
       ".  Optional, default: " + wait_interval_default + ".";

    /**
     * XML tag string for <code>wait_limit</code>.
     *
     * @see #wait_limit
     */

    public static final String wait_limit_XMLTag = "Wait_Limit";

    /**
     * Default value for <code>wait_limit</code>.
     *
     * @see #wait_limit
     */

    public static final int wait_limit_default = 10;

    /**
     * Minimum value for <code>wait_limit</code>.
     *
     * @see #wait_limit
     */

    public static final int wait_limit_min = 0;

    /**
     * Explanatory text for the <code>wait_limit</code> parameter in
     * a simple documentation string format.
     */

    public static final String wait_limit_text = 
       "The number of times to retry suspending the input thread due to interrupts.  " +
       "A zero value disables waiting altogether.  Must be at least " +
       wait_limit_min + ".  Optional, default: " + wait_limit_default + ".";

    /**
     * Status bundle access field for the status string.
     */

    public static final String StatusFieldStatus = "status";

    /**
     * Status bundle access field for the number of bytes available.
     */

    public static final String StatusFieldAvailable = "available";

    /**
     * Status bundle access field for the number of objects dispatched.
     */

    public static final String StatusFieldDispatched = "dispatched";

    /**
     * Status bundle access field for the module's current state.
     */

    public static final String StatusFieldState = "state";

    /**
     * Status bundle access field for the number of times throttling occurred.
     */

    public static final String StatusFieldThrottled = "throttled";

    /**
     * Status bundle access field for the number of throttle overrides.
     */

    public static final String StatusFieldThrottleOver = "throttle_overrides";

    /**
     * Status bundle access field for the throttle wait time.
     */

    public static final String StatusFieldThrottleWait = "throttle_wait";

    /**
     * Set of all MPSInputModules that are in use.  Used for cleaner shutdown.
     */

    private static final Vector Instances = new Vector();

    /**
     * Get a list of all components
     * @return the list
     */
    public static Vector GetInstances() {
	// Returns a copy taken under the lock, so callers can iterate it while modules are created or
	// removed; later changes do not show up in the copy.
	synchronized(MPSInputModule.Instances) {
	    return ((Vector) MPSInputModule.Instances.clone());
	} // end synchronized block
    }

    /**
     * Resource text for the "started" message.
     *
     * @see #thread_start()
     */

    protected static final String started_text =
	LocalizedText.Get("started_text", "Starting thread for") + " ";

    /**
     * Resource text for the "terminated" message.
     *
     * @see #thread_stop(long)
     */

    protected static final String terminated_text =
	LocalizedText.Get("terminated_text", "Terminated thread for") + " ";

    /**
     * Resource text for the "daemon process" message.
     *
     * @see #status()
     */

    protected static final String daemon_text =
	" (" + LocalizedText.Get("daemon_text", "daemon") + ")";

    /**
     * Resource text for the "dispatched" message.
     *
     * @see #status()
     */

    protected static final String dispatched_text =
	LocalizedText.Get("dispatched_text", "dispatched messages") + ": ";

    /**
     * Resource text for the "read input calls" message.
     *
     * @see #status()
     */

    protected static final String read_input_text =
	LocalizedText.Get("read_input_text", "read_input() calls") + ": ";
  
    /**
     * Resource text for the "thread" message.
     *
     * @see #status()
     */

    protected static final String thread_text =
	LocalizedText.Get("thread_text", "Thread") + " ";
    
    /**
     * Resource text for the "throttled" message.
     *
     * @see #status()
     */

    protected static final String throttled_text =
	LocalizedText.Get("throttled_text", "throttled count") + ": ";

    /**
     * Resource text for the "throttled override" message.
     *
     * @see #status()
     */

    protected static final String throttled_over_text =
	LocalizedText.Get("throttle_over_text", "throttled override count") + ": ";

    /**
     * Resource text for the "state" message.
     *
     * @see #status()
     */

    protected static final String state_text =
 		LocalizedText.Get("state_text", "state") + ": ";
    
    /**
     * Current state of this module.
     */

    protected String current_state = IMS_Created;
  
    /**
     * Does this input module run as a daemon process?  While any
     * non-daemon MPS input modules are active, the MPS system remains
     * active.
     */
 
    public boolean daemon_process = daemon_process_default;

	/**
	 * Load factor (as a percentage of the maximum JVM memory) at
	 * which reads are throttled.
	 */
	 
	public double free_throttle = free_throttle_default;
	
	/**
	 * When the JVM free memory percentage limit is broached, only
	 * read when this many bytes are available.
	 */
	 
	public int throttle_available_override = throttle_available_override_default;
	
	/**
	 * Translated <code>free_throttle</code> limit.
	 */

	private long free_throttle_lim = -1;
  
	/**
	 * List of <code>MPSDispatcher</code> modules to whom we
	 * dispatch objects.
	 */

	private Vector modules = new Vector();
  
	/**
	 * The input module name.  By default, it is the class name of
	 * the input module; if more than one input module of the same
	 * class type is in use in a configuration, <code>name</code>
	 * should be set to something unique so that the input modules can
	 * be distinguished from each other.
	 */

	protected String name = getClass().getName();
  
	/**
	 * Number of dispatched objects.
	 */
   
	protected long num_dispatched = 0;
  
	/**
	 * Number of times throttling occurred.
	 */
 
	protected long num_throttled = 0;
  
	/**
	 * Number of times throttled reading overrides was necessary.
	 */
 
	protected long num_throttle_overrides = 0;
  
	/**
	 * The thread that does the work.
	 */

	protected Thread thread = null;
  
	/**
	 * The thread priority (used with setPriority()).  Thread priorities
	 * are between Thread.MIN_PRIORITY and Thread.MAX_PRIORITY -- with
	 * the two end points inclusive.
	 *
	 * @see #thread_priority_XMLTag
	 */

	public int thread_priority = thread_priority_default;
  
	/**
	 * JVM free memory re-check wait period (in milliseconds) when
	 * the lower-bound free memory limit has been reached.
	 *
	 * @see #free_throttle
	 */
   
	protected int throttle_wait = 0;
  
	/**
	 * How long to wait on various a lack of I/O before retrying an
	 * I/O request.
	 */

	public int wait_interval = wait_interval_default;

	/**
	 * How often to retry a wait operation.
	 */
  
	public int wait_limit = wait_limit_default;
  
	/**
	 * Initializes the module.  Adds the module to the instances
	 * vector.
	 */

	public MPSInputModule() {
		super();

		// Add this module to the permanent instances set.

		synchronized(MPSInputModule.Instances) {
			// Every instance is registered here, and only remove() takes it out again, so a module
			// that is never removed stays in the set.
			MPSInputModule.Instances.add(this);
		} // end synchronized block
	}
   
	/**
	 * Returns the state field.
	 *
	 * @return the state field
	 * @see #current_state
	 */

	public synchronized String getState() {
		return current_state;
	}
  
	/**
	 * Returns the name field.
	 *
	 * @return the name field
	 * @see #name
	 */

	public synchronized String getName() {
		return name;
	}
  
	/**
	 * Returns if this is a daemon process.
	 *
	 * @return the daemon process field
	 * @see #daemon_process
	 */

	public synchronized boolean isDaemon() {
		return daemon_process;
	}
  
	/**
	 * Sets the name field.
	 *
	 * @param name the new name for the module
	 * @see #name
	 */

	public synchronized void setName(String name) {
		this.name = name;
	}
  
	/**
	 * Add a dispatcher to the list of modules.
	 *
	 * @param d possible new dispatcher module
	 */

	public void addDispatcher(MPSDispatcher d) {
		// Insure that a module is added only once.
		
		if(d != null) {
			// A null dispatcher or one already in the list is ignored, so each dispatcher receives
			// each message once.
			synchronized(modules) {
				if(!modules.contains(d))
					modules.add(d);
			} // end synchronized block
			
			synchronized(this) {
				// A module moves from Created to Initialized only when it already has a dispatcher
				// and isGood() holds. If a dispatcher is added before configuration makes isGood()
				// true, the state stays Created and begin() does nothing. States are compared with
				// ==, which works only because current_state is always assigned one of the IMS_
				// constants.
				if((current_state == IMS_Created) && isGood())
					current_state = IMS_Initialized;
			} // end synchronized block
		}
	}

  
    
	/**
	 * Removes a dispatcher from the list of modules.
	 *
	 * @param d possible dispatcher module to remove
	 */

	public void delDispatcher(MPSDispatcher d) {
		if(d != null) {
			int len = 0;

			synchronized(modules) {
				modules.remove(d);
				len = modules.size();
			} // end synchronized block

			// Removing the last dispatcher sends an Initialized module back to Created so it
			// cannot be started. A running, suspended or stopped module keeps its state.
			if(len <= 0)
				synchronized(this) {
					if(current_state == IMS_Initialized)
						current_state = IMS_Created;
				} // end synchronized block
		}
	}
  
	/**
	 * Returns the number of dispatcher modules.
	 *
	 * @return count of <code>MPSDispatcher</code> classes
	 */

	public int numDispatchers() {
		synchronized(modules) {
			return modules.size();
		} // end synchronized block
	}
  
	/**
	 * Get the i'th dispatcher.
	 *
	 * @param i index of dispatcher object
	 * @return the dispatcher
	 */

	public MPSDispatcher getDispatcher(int i) {
		synchronized(modules) {
			// An index outside 0 to numDispatchers()-1 throws from Vector.get().
			return (MPSDispatcher)modules.get(i);
		}
	}
  
	/**
	 * Get the list of dispatchers.
	 *
	 * @return iterator of dispatcher classes
	 */

	public Iterator getDispatchers() {
		synchronized(modules) {
			// The iterator walks a copy taken under the lock, so dispatchers added or removed
			// while a caller iterates do not disturb it.
			return new Vector(modules).iterator();
		} // end synchronized block
	}
  
	/**
	 * Start processing incoming message.
	 */

	public synchronized void begin() {
		// Starting is allowed only from Initialized or Stopped. The try block is the whole body of
		// this if. The state is set to Running before the thread starts, so the first
		// running_state() check in run() already sees Running.
		if((current_state == IMS_Initialized) ||
                   (current_state == IMS_Stopped))
		try {
			current_state = IMS_Running;
			thread = new MyThread(this, this, name);
			// setPriority() throws for values outside Thread.MIN_PRIORITY to Thread.MAX_PRIORITY
			// (1 to 10). The catch then leaves the module Stopped with no thread, and begin() can
			// be called again.
			thread.setPriority(thread_priority);
			thread.start();
		} catch(Throwable t) {
			t.printStackTrace();
			current_state = IMS_Stopped;
			thread = null;
		} // end try/catch block
	}
  
	/**
	 * Terminate the thread.
	 */

	public synchronized void terminate() {
		// Only a running or suspended module is stopped. Setting Stopping makes running_state()
		// return false, so run() leaves its loop on the next check.
		if((current_state == IMS_Running) || (current_state == IMS_Suspended)) {
			current_state = IMS_Stopping;
			if(thread != null) {
				// Make sure we are not interrupting ourselves (since we
				// may be sending a message directly to ourself that the
				// send() call directly invokes).

				if(Thread.currentThread() != thread) {
					try {
						// The interrupt wakes the input thread from a WaitFor() or blocking call
						// so it notices the Stopping state sooner.
						thread.interrupt();
					} catch (Throwable t) {		// NOPMD
						//IGNORE
					}
				}
				
				// Dropping the reference does not wait for the thread; run() still finishes on its
				// own and sets Stopped.
				thread = null;
			}
		} // end if((current_state == IMS_Running) || (current_state == IMS_Suspended))
	}
  
	/**
	 * Is the run() loop allowed to keep executing?  Suspend here if
	 * the suspended state is active and wait until running continues.
	 *
	 * @return true if the unit should continue
	 */

	public boolean running_state() {
		// A suspended module pauses for one wait_interval here, then still returns true. run()
		// therefore keeps calling read_input() while suspended, and dispatch() holds the output
		// until the state leaves Suspended.
		if(getState() == IMS_Suspended)
			waitSome();

		String tempState = getState();

		return (tempState == IMS_Running) || (tempState == IMS_Suspended);
	}
  
	/**
	 * Thread subclass that provides informative state information
	 * for the input module.
	 */

	protected static class MyThread extends LoggerThread {
		/**
		 * Our associated input module.
		 */
	
		private final MPSInputModule module;
  
		/**
		 * Standard constructor.
		 */
	
		public MyThread(final MPSInputModule module, final Runnable to_run, final String name) {
			super(to_run, name);
			this.module = module;
		}
   
		/**
		 * Generate a string that describes the "state" of the associated
		 * input module.
		 *
		 * @return a status string
		 */
   
		public String thread_status() {
			// The module's own tag=value fields come first, followed by the thread's fields.
			return module.thread_status_query() + super.thread_status();
		}
	}
   
	/**
	 * Log an "started" message for the thread.  Children of this class
	 * can override this method to implement custom behavior upon thread
	 * start.
	 *
	 * Child override must send at SIGNIFICANT LOG LEVEL.
	 */
   
	protected void thread_start() {
		logSignificant(started_text + id_string());
	}
  
	/**
	 * Log a "termination" message for the thread associated with
	 * this class.  Children of this class can override this method to
	 * implement custom behavior upon thread termination.
	 *
	 * Child override must send at SIGNIFICANT LOG LEVEL.
	 *
	 * @param counter number of read_input() calls to log
	 */
   
	protected void thread_stop(final long counter) {
		logSignificant(terminated_text + id_string());
		logInformative("\t" + dispatched_text + num_dispatched);
		logInformative("\t" + read_input_text + counter);
	}
  
	/**
	 * Return a value that indicates how much raw, unbuffered, upstream
	 * input data might be available.  This value is used as one metric
	 * for deciding if throttling overrides should be taken (with an
	 * adjusted throttling delay).  The <i>available</i> method for the
	 * thread and system status queries is also defined as using this
	 * method.
	 * <P>
	 * The default method returns 0 (which effectively means there will
	 * be no raw, unbuffered data).  Other methods that have access to upto
	 * date data might want to override this method and return the maximum
	 * number of bytes that could be read from the upstream input channel
	 * without blocking.
	 *
	 * @return the number of bytes that could be read
	 */

	public int available() {
		// With this default, the available-bytes override in memory_check() never fires, because 0
		// never exceeds throttle_available_override, which is at least 0.
		return 0;		// @pattern Null Object
	}

	/**
	 * Provides access to various status fields from this input module.
	 * Input modules that need to provide additional access fields need
	 * to override this method; additional status fields should make use
	 * of the "member:name" convention in case the member variable is
	 * changed to an accessor call -- the "member:name" access means
	 * data can be safely retrieved from an accessor without significant
	 * side effects.
	 *
	 * @param key access "key"
	 * @return status information
	 */

	public Object status_field(final String key) {
		Object ret_val = null;

		// A null key throws NullPointerException and an unknown key returns null. For "member:"
		// and "method:" keys, the text after the prefix is passed on as the member or method name.
		if(key.equals(StatusFieldStatus)) {
			ret_val = status();
		} else if(key.equals(StatusFieldAvailable)) {
			ret_val = new Integer(available());
		} else if(key.equals(StatusFieldDispatched)) {
			ret_val = new Long(num_dispatched);
        	} else if(key.equals(StatusFieldState)){
        	    	ret_val = current_state;
		} else if(key.equals(StatusFieldThrottled)) {
			ret_val = new Long(num_throttled);
		} else if(key.equals(StatusFieldThrottleOver)) {
			ret_val = new Long(num_throttle_overrides);
		} else if(key.equals(StatusFieldThrottleWait)) {
			ret_val = new Integer(throttle_wait);
		} else if(key.startsWith(StatusFieldMember)) {
			String member = key.substring(StatusFieldMember.length());
			ret_val = Utilities.GetMemberValue(this, member);
		} else if(key.startsWith(StatusFieldMethod)) {
			String method = key.substring(StatusFieldMethod.length());
			ret_val = Utilities.GetMethodValue(this, method, null);
		}
	
		return ret_val;
	}

	/**
	 * Generate a string that describes the current state of the
	 * thread in MPS.
	 *
	 * @return a status string
	 */

	public synchronized String status() {
		// The throttled and override counts appear only once they are nonzero; the daemon marker
		// is appended last.
		String retVal = thread_text + id_string() + ", " + state_text +
		    current_state + ", " + dispatched_text + num_dispatched;

		if(num_throttled > 0)
			retVal += ", " + throttled_text + num_throttled;
		
		if(num_throttle_overrides > 0)
			retVal += ", " + throttled_over_text + num_throttle_overrides;
		
		if(daemon_process)
			retVal += daemon_text;
		
		return retVal;
    }
  
	/**
	 * Return a string that describes the "state" of this input module.
	 * The format of the string is: <i>tag=value,tag=value,...</i>.
	 *
	 * @return a status string
	 */
   
	protected String thread_status_query() {
		// The leading comma is needed because MyThread puts this string in front of LoggerThread's
		// own status text.
		String retVal = ",state=" + current_state + ",dispatched=" + num_dispatched;

		if(num_throttled > 0)
			retVal += ",throttled=" + num_throttled;
		
		if(daemon_process)
			retVal += ",MPS-daemon";
		
		return retVal;
	}
  
	/**
	 * Read the next input element, and do something with it.  This is
	 * typically something that is pushed with send() (or dispatch()).
	 */

	protected void read_input() throws Exception {
		// The default throws. run() catches the exception, logs it and terminates, so a subclass
		// that does not override this method stops on its first read.
		throw new UnsupportedOperationException("read_input() not implemented for " + this);
	}
  
	/**
	 * This is the identification string for use when referencing
	 * the thread name within a log message.  The default implementation
	 * returns the result of appending the name if the class is not the
	 * same as the thread name:<br>
     *
	 * @return an identification string for use in log messages
	 */

	public synchronized String id_string() {
		// For class com.x.Foo with the default name this gives "com.x.Foo()", and with name "in1"
		// it gives "com.x.Foo(in1)".
		String retVal = getClass().getName();

		if(retVal.equals(name))
		    retVal += "()";
		else
		    retVal += "(" + name + ")";

		return retVal;
	}
  
	/**
	 * Check for JVM high-memory usage.  This throttles (slows down)
	 * reading of input if usage is found to be too high; the reading
	 * proceeds when there is sufficient JVM free memory (note that
	 * for some JVMs there is no reason to re-run a check until and
	 * unless an even number of milliseconds has elasped since the last
	 * check, which will either be a system timer tick or the result of
	 * the same number of timer ticks since multi-processor systems
	 * share global timers).
	 *
	 * @return true if the reader should try to read; false if more
	 *         time needs to be allowed to elapse before a read should
	 *         be attempted
	 */

	public boolean memory_check() {
		// First time through: set the throttling free_memory
		// limit.

		if(free_throttle_lim < 0) {
			// The limit is computed once, on the first check; -1 marks "not yet computed".
			// Changing free_throttle after that has no effect. A free_throttle of 0 is meant to
			// give a zero limit, which turns throttling off.
			free_throttle_lim = JVMPercentMaxMemory(free_throttle);
			logInformative(name + ": free throttle limit established at " + free_throttle_lim);
		}
	
		// Skip memory checks altogether if there is no free throttling limit.
	
		if(free_throttle_lim == 0)
			return true;
		
		// If we have enough memory, allow reading to proceed.
	
		long freeMem = JVMFreeMemory(false);

		if(freeMem > free_throttle_lim) {
			// Resetting the delay means the next throttled episode starts again at wait_interval.
			throttle_wait = 0;
			return true;
		}
	
		// Otherwise, sleep the throttling delay to allow the JVM
		// to consume some free memory.  Increase the delay on
		// consecutive pauses.

		num_throttled++;

		logInformative(name + ": free throttle limit reached: " + freeMem);

		// Consecutive throttles double the delay up to wait_interval_max. With wait_interval 1000
		// the waits are 1000, 2000, 4000 ... 256000, then 300000 from then on. The flag passed to
		// JVMFreeMemory() is true only from the second consecutive throttle onward. With
		// wait_interval 0 the delay stays 0, and the override branch below is never reached.
		boolean run_gc = (throttle_wait > 0);
	
		if(run_gc) {
			if(throttle_wait < wait_interval_max)
				throttle_wait = throttle_wait * 2;

			if(throttle_wait > wait_interval_max)
				throttle_wait = wait_interval_max;
		} else
			throttle_wait = wait_interval;

		WaitFor(throttle_wait, wait_limit);
	
		freeMem = JVMFreeMemory(run_gc);
		logInformative(name + ": after waiting, free memory: " + freeMem);

		// Note if the count hit the limit but we have enough data to read.

		boolean ret_val = (freeMem > free_throttle_lim);
	
		if(!ret_val) {
			// See if the limit has been hit; if so, allow it to be overriden
			// by testing how much is available to be read.  If we're under the
			// override limit, don't bother updating throttle_wait.
		
			if(throttle_wait >= wait_interval_max) {
				// The override is considered only once the delay has reached its cap. It lets a
				// read through when more than throttle_available_override bytes are waiting
				// upstream.
				int num_can_read = available();
			
				if(num_can_read > throttle_available_override) {
					logInformative(name + ": available override condition: " + num_can_read);
		
					num_throttle_overrides++;
					ret_val = true;
				}
			}
		}
	
		return ret_val;
	}

	/**
	 * Run method that repeatedly calls read_input() while the module
	 * is running, skipping iterations for which memory_check()
	 * reports that reading should be throttled.
	 */

	public void run() {
		long	counter = 0;

		thread_start();

		while(running_state()) {
			try {
				if(memory_check()) {
					// counter counts only the read_input() calls that memory_check() allowed, and
					// it is what thread_stop() reports.
					counter++;
					read_input();
				}
			} catch(Throwable t) {
				// Log at error level
				logError(t);
				
				// Any failure in a read stops the module. terminate() runs on this same thread, so
				// it does not interrupt itself, and the loop then exits on the Stopping state.
				terminate();
			}
		} // while ( running_state() )
	
		// Send a "Finished" signal, but don't set the state to stopped
		// if it's already been removed.

		dispatch(new MPSSignal_Finished(this));

		synchronized(this) {
			// Removed must survive, because begin() would otherwise be able to restart a removed
			// module from Stopped.
			if(current_state != IMS_Removed)
				current_state = IMS_Stopped;
		} // end synchronized block

		thread_stop(counter);
	}
  
	/**
	 * Suspend thread operation.
	 *
	 * @return true if the module is now suspended
	 */

	public synchronized boolean suspend() {
		// Only a running module can be suspended. The return value is true also when the module
		// was already suspended.
		if(current_state == IMS_Running)
			current_state = IMS_Suspended;
	
		return (current_state == IMS_Suspended);
	}
  
	/**
	 * Suspend processing until it is time to check for data.
	 *
	 * @see #wait_interval
	 */

	protected void waitSome() {
		WaitFor(wait_interval, wait_limit);
	}
  
	/**
	 * Send an object to all child <code>MPSDispatcher</code> modules
	 * for the input module.
	 *
	 * @param message message object to be sent to children of this node
	 */

	protected void dispatch(final Object message) {
		// The caller blocks here, polling every wait_interval, for as long as the module stays
		// suspended.
		String checked_state = getState();
	
		while(checked_state == IMS_Suspended) {
			waitSome();
			checked_state = getState();
		}

		// We can only dispatch if the state is running.  If we are
		// stopping the call go through and gets finer grain checking
		// (though we could definitely use a more precise condition
		// variable as a state block).
	
		if((checked_state == IMS_Running) || (checked_state == IMS_Stopping)) {
			Object[] vec = null;

			synchronized(this) {
				// num_dispatched counts calls that reach delivery, including the Finished signal.
				// It is counted even when there are no dispatchers or when a dispatcher fails.
				num_dispatched++;
			} // end synchronized block

			synchronized(modules) {
				// Delivery works on an array copy taken under the lock, so dispatchers can be
				// added or removed during delivery without holding the list locked.
				vec = modules.toArray();
				if(vec.length == 0)
					vec = null;
			} // end synchronized block

			if(vec != null) {
				for(int i = 0; i < vec.length; i++)
					try {
					    ((MPSDispatcher)vec[i]).dispatch(message);
					} catch(Throwable t) {
					    // A failing dispatcher is logged, and the remaining dispatchers still
					    // receive the message.
					    logError(t);
					} // end try/catch block
			}
		}
	}
  
	/**
	 * Shutdown everything the unit controls.  After remove() returns,
	 * the unit should not be used again.
	 */

	public synchronized void remove() {
		// This stops the thread first, then unregisters the module, and marks it Removed last. The
		// lock order is this module first, then Instances.
		terminate();

		// Remove the module from the list of instances
		// and the current state of "Removed".

		synchronized(MPSInputModule.Instances) {
			MPSInputModule.Instances.remove(this);
		} // end synchronized block

		current_state = IMS_Removed;
	}
  
}

// end of file
