package com.lorsalix.mps;

import com.lorsalix.util.Logger;
import com.lorsalix.util.LoggerThread;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;

import org.w3c.dom.Node;

// -------------------------------------------------------------------------
/**
 * Class <code>MPSInputModuleCommand</code> implements an MPS share object
 * for an MPS module that has asynchronous input capabilities.  An external command
 * line process is used as the source of input.
 *
 * @hidden Patterns: Encapsulated Implementation.
 */
public class MPSInputModuleCommand extends MPSInputModuleStream {

    /**
     * Class version string.
     */

    public static final	String version_string = 
	"$Id: MPSInputModuleCommand.java,v 1.6 2007/04/17 15:34:22 devuser Exp $";

    /**
     * XML tag string name for the <code>command</code> parameter.
     */

    public static final String command_XMLTag = "Command";

    /**
     * Explanatory text for the <code>command</code> parameter in
     * a simple documentation string format.
     */

    public static final String command_text =
	"The input file to read from.  Required.";

    /**
     * XML tag string for the <code>log_error_output</code> parameter.
     */

    public static final String log_error_output_XMLTag = "Log_Error_Output";

    /**
     * Default value for the <code>log_error_output</code> parameter.
     */

    public static final boolean log_error_output_default = true;

    /**
     * Explanatory text for the <code>log_error_output</code> parameter in
     * a simple documentation string format.
     */

    public static final String log_error_output_text = 
       "Indicates if the error output of the command should be logged.  " +
       "Optional, default: " + log_error_output_default + ".";

    /**
     * XML tag string for <code>retry_count</code>.
     *
     * @see #retry_count
     */

    public static final String retry_count_XMLTag = "Retry_Count";

    /**
     * Default value for retry count.
     */

    public static final int retry_count_default = 0;

    /**
     * Infinite retry count value.
     */

	public static final int retry_count_infinite = -1;
	
    /**
     * Minimum value for retry count.
     */

	public static final int retry_count_min = -1;

    /**
     * Explanatory text for the <code>retry_count</code> parameter in
     * a simple documentation string format.
     */

    public static final String retry_count_text = 
       "The number of command execution retries on either execution failure" +
	   " or EOF from stream.  Optional." +
	   "  Default is " + retry_count_default + ".";

    /**
     * XML tag string for <code>retry_max_backoff</code>.
     *
     * @see #retry_max_backoff
     */

    public static final String retry_max_backoff_XMLTag = "Retry_Max_Backoff";

    /**
     * Default value for the maximum retry backoff (15 minutes).
     */

    public static final long retry_max_backoff_default = 15*60*1000;

	/**
	 * Minimum <code>retry_max_backoff_min</code> value.
	 */

	public static final long retry_max_backoff_min = 0;
	
    /**
     * Explanatory text for the <code>retry_max_backoff</code> parameter in
     * a simple documentation string format.
     */

    public static final String retry_max_backoff_text = 
       "The maximum number of milliseconds to wait between consecutive" +
	   " command execution failure retries when no input was received from the command." +
	   "  Optional." +
	   "  May be set to zero (no delay)." +
	   "  Default is " + retry_max_backoff_default + " milliseconds.";

    /**
     * Status bundle access field for the number of retries.
     */

	public static final String StatusFieldRetries = "retries";
			
    /**
     * The fully qualified command string.
     */

    public String command = null;

    /**
     * Log the error output of the command?
     */

    public boolean log_error_output = log_error_output_default;

    /**
     * Retry attempts limit.
     *
     * @see #retries
     */

    public int retry_count = retry_count_default;

    /**
     * Max wait between retry attempts (milliseconds).
     *
     * @see #retries
     */

    public long retry_max_backoff = retry_max_backoff_default;
			
    /**
     * Current retry count.
     */

    protected long retries = 0;

    /**
     * Current backoff length.
     */

    protected long retry_backoff = 0;
			
    /**
     * Saved read bytes count.
     */

	protected long saved_read_bytes = 0;

    /**
     * Initializes a <code>MPSInputModuleCommand</code> object.
     */

    public MPSInputModuleCommand() {
		super();
    }

    /**
     * Initializes a <code>MPSInputModuleCommand</code> instance given an initial position
     * within an XML file.
     *
     * @param init_node initialization node within a XML DOM tree structure
     */
      
    public MPSInputModuleCommand(Node init_node) throws Exception {
		this();
	
		processInitNode(init_node);
    }

    // ---- ---- Implementation ---- ---- //

    /**
     * Check if the state of this component is "good": the parent
     * must be good and a command must be configured.
     *
     * @return true if the component is ready for use
     */

    public synchronized boolean isGood() {
		// Without a command the module never leaves Created, so begin() will not start it.
		return super.isGood() && (command != null);
    }

    /**
     * Determine if the normal EOF and failure (as a normal result)
     * close logic should be used (as opposed to the retry meachnism).
     * If the retry mechanism applies, we keep trying until we exceed
     * the retry limit (or retry forever for a limit of -1).
     */

    protected boolean terminate_on_failure() {
		boolean ret_val = true;
			
		long wait_time = 0;

		synchronized(this) {
			// A retry_count of -1 retries forever, and the default of 0 never retries. Each call
			// that decides to retry increments retries as a side effect.
			if((retry_count == retry_count_infinite) || (retries < retry_count)) {
				// Don't terminate.

				retries++;
				ret_val = false;

				// total_read_bytes growing since the last retry means the command produced input.
				// In that case the backoff restarts at 1000 and wait_time stays 0, so the command
				// is restarted at once.
				if(saved_read_bytes < total_read_bytes) {
					// We have done some reading.  Restart the backoff, terminate,
					// and we will restart the command immediately.

					saved_read_bytes = total_read_bytes;
					retry_backoff = 1000;
				} else {
					// Nothing has been read.  Use the incremental
					// backoff interval: wait until it expires, terminate
					// and we restart the command.

					if(retry_backoff <= 0)
						retry_backoff = 1000;

					// The backoff is capped before use and doubled after. With the defaults the
					// waits are 1000, 2000 ... 512000, then 900000 from then on. A
					// retry_max_backoff of 0 caps every wait to 0, giving no delay.
					if(retry_backoff > retry_max_backoff)
						retry_backoff = retry_max_backoff;

					wait_time = retry_backoff;
				
					retry_backoff *= 2;
				}				
			}
		} // end synchronized block

		// The wait happens outside this method's synchronized block. When the caller already holds
		// the module lock, as getInputStream() does, other synchronized methods still wait for it.
		if(wait_time > 0)
			WaitFor(wait_time);

		return ret_val;
    }
 		
	/**
	 * Check if the stream has been closed.  If the stream is to
	 * be closed, do not terminate the thread but retry the command.
	 *
	 * @return true if the StreamBuffer was closed; false otherwise
	 */
		
	protected boolean check_for_close() {
		// Calling terminate_on_failure() counts a retry and may sleep the backoff before
		// returning.
		if(terminate_on_failure())
			return super.check_for_close();

		// Otherwise, retry the command.

		synchronized(this) {
			logSignificant("Command retry[" + retries +
						   "], accumulated bytes read: " + total_read_bytes +
						   ", dispatched " + num_dispatched +
						   ": " + command);
			// Clearing the buffer makes getInputStream() spawn a new process for the retry.
			stream_buffer = null;
			getInputStream();
		} // end synchronized block

		return false;
    }

    /**
     * Returns the buffer to use for input, starting the command if
     * no buffer is open yet.
     *
     * @return the local input buffer (stream_buffer)
     */

    protected synchronized StreamBuffer getInputStream() {
		if(stream_buffer == null)
			try {
				// Spawn a process to run the command.  The constructor
				// will take care of starting the log thread.

				// Runtime.exec(String) splits the command line on whitespace; no shell is
				// involved, so shell quoting and pipes are not interpreted.
				Process proc = Runtime.getRuntime().exec(command);

				// The error stream is always read, so a command that writes much to it never
				// blocks on a full pipe; its lines are logged only when log_error_output is set.
				new LogErrorThread(this, proc);
		
				// Open a buffered stream for std input.

				setInputStream(proc.getInputStream(), command);
			} catch(Throwable t) {
				Logger.LogError(t);
				
				// If the command could not be started and a retry is allowed, this returns with
				// stream_buffer still null, and the next call tries to start the command again.
				if(terminate_on_failure()) {					
					// terminate() runs on the input thread here, so it does not interrupt itself.
					terminate();
				}
			}

		return stream_buffer;
    }

	/**
	 * Access common status fields for this class.
	 *
	 * @param key the access key
	 * @return the value for the field access
	 */

	public Object status_field(final String key) {
		Object	ret_val = null;
		
		// Only the retries key is handled here; every other key falls through to the parent.
		if(key.equals(StatusFieldRetries)) {
			ret_val = new Long(retries);
		} else {
			ret_val = super.status_field(key);
		}
		
		return ret_val;
	}
	
	/**
	 * Return the number of retries.
	 */	
	
	public long get_retry_count() {
		return retries;
	}
	
	/**
	 * Provides additional MPS console status information for this type of input module.
	 *
	 * @return string that describes tag=value list for the thread status
	 */

	protected String thread_status_query() {
		// The parent's string starts with its own comma, so the two can be joined directly.
		return ",retries=" + retries + super.thread_status_query();
    }
	
	/**
	 * Thread name counter, used to generator unique thread ID names.<br>
	 */

	private static long ThreadNumber = 0;

	/**
	 * Reads the command's error stream, logging its contents when the module's
	 * <code>log_error_output</code> is set.
	 */

	static class LogErrorThread extends LoggerThread {

		/**
		 * Associated process.
		 */

		Process proc;

		/**
		 * Current line number.
		 */

		long line_number;	// NOPMD
		
		/**
		 * Our module.
		 */

		private final MPSInputModuleCommand module;
	
		/**
		 * Create and start the thread.
		 */

		public LogErrorThread(final MPSInputModuleCommand module, final Process proc) {
			// Names are LogStdError-1, LogStdError-2 and so on, counted across all instances. The
			// constructor also starts the thread.
			super("LogStdError-" + (++MPSInputModuleCommand.ThreadNumber));

			this.module = module;
			this.proc = proc;
			line_number = 0;
			start();
		}

		/**
		 * Return an informative status string that describes this
		 * object.
		 *
		 * @return a string describing this thread
		 */

		public String thread_status() {
			return ",line=" + line_number + super.thread_status();
		}

		/**
		 * Run method.  Opens the error stream from the external
		 * process and simply logs the input.
		 */

		public void run() {
			try {
				// Find the error stream and open it.

				InputStream in = proc.getErrorStream();
	
				if(in != null) {
					InputStreamReader in_r = new InputStreamReader(in);
					final LineNumberReader reader = new LineNumberReader(in_r);
					String line = reader.readLine();
		
					// Reading continues until the command closes its error stream. Each line is
					// counted and, when logged, carries its 1-based line number; the thread then ends.
					while(line != null) {
						line_number++;
						if(module.log_error_output)
							module.logSignificant("[" + line_number + "]: " + line);
						
						line = reader.readLine();
					}
				}
			} catch(final Throwable t) {
				module.logError(t);
			} finally {
				try {
					proc.getErrorStream().close();
				} catch(final Throwable t) {
					module.logError(t);
				}
			}
		}

	}
	
}

// end of file
