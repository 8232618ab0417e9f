package com.lorsalix.mps.util;

import com.lorsalix.mps.MPSModule;
import com.lorsalix.mps.MPSSignal;
import com.lorsalix.mps.MPSSignal_Finished;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.zip.GZIPOutputStream;

import org.w3c.dom.Node;

///////////////////////////////////////////////////////////////////////

public class MPSRolloverLog
	extends MPSModule {

	public static final String version_string =
		("$Id: MPSRolloverLog.java,v 1.8 2009/12/04 23:30:47 jdoe Exp $");

	///////////////////////////////////////////////////////////////////

	public static final String create_on_init_XMLTag = "Create_On_Init";
	public static final boolean create_on_init_default = false;
	public static final String create_on_init_text =
		"Determines if the (initial) log file is to be created immediately " +
		"on module initialization, rather than waiting for the first " +
		"message dispatch.  Optional, default: \"" +
		create_on_init_default + "\".";

	///////////////////////////////////////////////////////////////////

	public static final String log_file_XMLTag = "Log_File";
	public static final String log_file_default = "MPS_%dt.log";
	public static final String log_file_text =
		"The log file name.  Each rollover file name will be created from " +
		"the log file name using the " +
		"com.lorsalix.util.Utilities.SystemSubstitution method.  If the file " +
		"name ends with \".gz\" then the file will be gzip compressed.  " +
		"Optional, default: \"" + log_file_default + "\".";

	///////////////////////////////////////////////////////////////////

	public static final String rollover_count_XMLTag = "Rollover_Count";
	public static final long rollover_count_default = 0L;
	public static final String rollover_count_text =
		"The rollover count, in dispatches.  Disabled if less than or " +
		"equal to zero.  Optional, default: \"" + rollover_count_default +
		"\".";

	///////////////////////////////////////////////////////////////////

	public static final String rollover_interval_XMLTag =
		"Rollover_Interval";
	public static final long rollover_interval_default = 0L;
	public static final String rollover_interval_text =
		"The rollover interval, in milliseconds.  Disabled if less than " +
		"or equal to zero.  Optional, default: \"" +
		rollover_interval_default + "\".";

	///////////////////////////////////////////////////////////////////

	public static final String rollover_ival_bias_XMLTag =
		"Rollover_Interval_Bias";
	public static final String rollover_ival_bias_default = null;
	public static final String rollover_ival_bias_text =
		"The rollover interval bias, in milliseconds, used in " +
		"determining the remainder of the current interval to find the " +
		"end-time.  It may be null or empty (no bias), the string " +
		"\"localtime\" or a time-zone name (which applies the applicable " +
		"time-zone and/or daylight-savings adjustments), or an integer " +
		"bias value to be added.  Only applicable when the rollover " +
		"interval is greater than zero.  Optional, default is null " +
		"(disabled).";

	///////////////////////////////////////////////////////////////////

	public static final String rollover_size_XMLTag = "Rollover_Size";
	public static final long rollover_size_default = 0L;
	public static final String rollover_size_text =
		"The rollover size, in characters, of the uncompressed data.  " +
		"Disabled if less than or equal to zero.  Optional, default: " +
		"\"" + rollover_size_default + "\".";

	///////////////////////////////////////////////////////////////////

	private static final String _STR_ERR_ = "err";
	private static final String _STR_OUT1_ = "out";
	private static final String _STR_OUT2_ = "stdout";
	private static final String _STR_OUT3_ = "-";
	///////////////////////////////////////////////////////////////////

	public boolean create_on_init = create_on_init_default;
	public String log_file = log_file_default;
	protected long lost_count = 0L;
	protected long out_count = 0L;
	protected long out_expires = 0L;
	protected String out_file = null;
	protected long out_size = 0L;
	protected PrintStream out_stream = null;
	protected long roll_counter = 0L;
	public long rollover_count = rollover_count_default;
	public long rollover_interval = rollover_interval_default;
	public String rollover_ival_bias = rollover_ival_bias_default;
	public long rollover_size = rollover_size_default;
	protected long sent_count = 0L;

	///////////////////////////////////////////////////////////////////

	/**	Creates an (uninitialized) instance of the receiver.
	*/
	public MPSRolloverLog() {
	}

	///////////////////////////////////////////////////////////////////

	/**	Creates an initialized instance of the receiver using the
		specified parameters.
		@param	init_node	the initialization DOM node
	@exception	Exception
	*/
	public MPSRolloverLog(Node init_node)
		throws Exception {

		this();
		// The settings must be read before the check, since create_on_init comes from the init
		// node.
		processInitNode(init_node);
		initialization_check();
	}

	///////////////////////////////////////////////////////////////////

	protected void initialization_check() {

		// Open the log immediately if create_on_init is set true:
		if (create_on_init) {

			// Opening early also fixes the first interval's expiry from the initialization time.
			open_log(System.currentTimeMillis());
		}
	}

	///////////////////////////////////////////////////////////////////

	/**	Processes the specified message.  Sends the message to the log
		file, and checks for log file rollover.  An MPSSignal_Finished
		signal terminates the log file.
		@param	message	the message
		@return	the pass-through message
	*/
	public synchronized Object process(Object message) {

		// A null message is passed through with no rollover check and no logging.
		if (message != null) {

			// Note our termination flag, if this is a final signal:
			boolean done = (message instanceof MPSSignal_Finished);

			// Get the current time:
			long now = System.currentTimeMillis();

			// Check for a file rollover:
			check_rollover(done, now);

			// Unless this is a signal, send the message to the log:
			if (!(message instanceof MPSSignal)) {

				// Signals are never written but still take part in the rollover check above.
				send_to_log(message.toString(), now);
			}

			// Log the final status if this is a final signal:
			if (done) {

				// The forced close has already happened here, so the per-file count and size in
				// this status are zero.
				logSignificant(status_string("Terminated: "));
			}
		}

		// Return the message:
		return message;
	}

	///////////////////////////////////////////////////////////////////

	/**	Checks for rollover of the log file.
		@param	forced	the rollover-forced flag
		@param	now	the current "time-stamp" (including not-timed
					roll-over)
	*/
	public synchronized void check_rollover(boolean forced, long now) {

		// Only an open log stream can be rolled over:
		if (out_stream != null) {

			// Limits are checked before the next message is written, so a file is closed only when
			// a later message arrives and a file may pass rollover_size by one line. Example: with
			// rollover_size 100 and 59-character lines, each line adds 60, so the file holds two
			// lines (120) and rolls at the third message.
			if (forced

				|| ((rollover_count > 0L)
					&& (out_count >= rollover_count))

				|| ((rollover_interval > 0L)
					&& (out_expires <= now))

				|| ((rollover_size > 0L)
					&& (out_size >= rollover_size))

				) {

				// First close the existing log stream:
				try {

					// Closing also finishes the gzip stream, so a ".gz" file lacks its trailer
					// until this runs. A standard stream is only flushed, as others still use it.
					if ((out_stream == System.out) || (out_stream == System.err)) {
						out_stream.flush();
					} else {
						out_stream.close();
					}

				} catch (Throwable t) {

					logError("Failed to close file: " + out_file);
					logError(t);
				}

				// Now clear the pointers and counters:
				out_count = 0L;
				out_expires = 0L;
				out_file = null;
				out_size = 0L;
				out_stream = null;

				// Increment the roll counter:
				if (!forced) {

					// A forced close ends the log rather than rolling it, so it is not counted as
					// a rollover.
					roll_counter++;
				}
			}
		}

		return;
	}

	///////////////////////////////////////////////////////////////////

	// Directs the log to a standard stream and disables rollover:
	private synchronized void _setSystemOutStream(PrintStream ps) {
		// All three limits are zeroed, so only a forced close from a finished signal can close the
		// standard stream afterwards.
		out_stream = ps;
		rollover_count = 0L;
		rollover_interval = 0L;
		rollover_size = 0L;
	}

	///////////////////////////////////////////////////////////////////

	/**	Opens the log file if necessary.
		@param	now	the current "time-stamp"
	*/
	public synchronized void open_log(long now) {

		if (out_stream == null) {

			out_file = SystemSubstitution(log_file);
			out_count = 0L;
			out_size = 0L;

			// The names are compared after substitution, so "err", "out", "stdout" or "-" select a
			// standard stream instead of a file of that name.
			if (out_file.equals(_STR_ERR_)) {
				_setSystemOutStream(System.err);

			} else if ((out_file.equals(_STR_OUT1_)) ||
				(out_file.equals(_STR_OUT2_)) ||
				(out_file.equals(_STR_OUT3_))) {
				_setSystemOutStream(System.out);

			} else {
				try {

					// The expiry is set only for timed rollover; with the interval disabled it
					// stays 0 and is never tested.
					if (rollover_interval > 0L) {

						out_expires = ExpirationTime(
							now, rollover_interval, rollover_ival_bias);
					}

					OutputStream out =
						new FileOutputStream(out_file);

					if (out_file.endsWith(".gz")) {

						out = new GZIPOutputStream(out);
					}

					out_stream = new PrintStream(out);
					logResource("New rollover log file: " + out_file);

				} catch (Throwable t) {

					// out_stream stays null, so every later message retries the open and counts as
					// lost while it fails.
					logError("Unable to create output file: " + out_file);
					logError(t);
				}
			}
		}

		return;
	}

	///////////////////////////////////////////////////////////////////

	/**	Sends a string to the log.
		@param	line	the string (i.e., line)
		@param	now		the current "time-stamp"
	*/
	public synchronized void send_to_log(String line, long now) {

		// Open the log file stream if necessary:
		open_log(now);

		// Write to the log stream:
		if (out_stream == null) {

			// Reached when opening the log failed; the message is dropped.
			lost_count++;

		} else {

			try {

				// A null line is counted neither as sent nor as lost.
				if (line != null) {

					out_stream.println(line);
					sent_count++;
					out_count++;
					// Counts characters of the uncompressed text plus one for the line separator,
					// whatever the bytes written or the compression.
					out_size += (line.length() + 1);
				}

			} catch (Throwable t) {

				lost_count++;
				logError(t);
			}
		}

		return;
	}

	///////////////////////////////////////////////////////////////////

	/**	Returns a (new) status string for the receiver, using the
		default prefix.
	@return	the status string
	*/
	public synchronized String status_string() {

		return status_string("Status: ");
	}

	///////////////////////////////////////////////////////////////////

	/**	Returns a (new) status string for the receiver, using the
		provided status string prefix.
		@param	prefix	the status string prefix, e.g., "Status: "
	@return	the status string
	*/
	public synchronized String status_string(String prefix) {

		String status = prefix + "sent: " + sent_count;

		if (lost_count > 0L) {

			status += ", lost count: " + lost_count;
		}

		if (roll_counter > 0L) {

			status += ", rollovers: " + roll_counter;
		}

		// The counts differ only after a rollover, when the current file holds just part of the
		// messages sent.
		if (out_count != sent_count) {

			status += ", last file count: " + out_count;
		}

		if (out_size > 0L) {

			status += ", last uncompressed size: " + out_size;
		}

		return status;
	}

	///////////////////////////////////////////////////////////////////
}

///////////////////////////////////////////////////////////////////////
