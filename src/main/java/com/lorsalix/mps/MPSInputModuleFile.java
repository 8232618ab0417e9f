/*
 * Reads lines from a file path, from standard input when the name is "-" or "stdin", from a
 * gzip-compressed file ending in ".gz", or from a class-path resource, using the line buffering
 * inherited from the stream module. getInputStream opens the source only when no buffer exists,
 * and it records the file's size and modification time. When change detection is on, setLastRead
 * runs after every read, compares those values with the file's current state, and sets
 * file_changed. At EOF, check_for_close then closes and reopens the path as soon as it is
 * readable, so the module does not end. Live_File sets waiting, detection and close-on-EOF
 * together.
 */
package com.lorsalix.mps;

import com.lorsalix.util.LocalizedText;
import com.lorsalix.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.w3c.dom.Node;

public class MPSInputModuleFile extends MPSInputModuleStream
{
	public static final String version_string =
			"$Id: MPSInputModuleFile.java,v 1.14 2007/02/08 22:10:48 devuser Exp $";

	public static final String input_file_XMLTag = "Input_File";
	public static final String input_file_text =
			"The input file to read from.  Required.";

	public static final String wait_for_file_XMLTag = "Wait_For_File";
	public static final boolean wait_for_file_default = false;
	public static final String wait_for_file_text =
			"Indicates if the module should wait for the input file to exist in"
			+ " a readable state.  If false, the module will terminate.  Optional,"
			+ " default: false.";

	public static final String detect_file_change_XMLTag =
			"Detect_File_Change";
	public static final boolean detect_file_change_default = false;
	public static final String detect_file_change_text =
			"Indicates if the module should look for evidence that the file"
					+
					" associated with the path no longer matches that of the open"
					+
					" stream.  Optional, default: false.";

	public static final String live_file_XMLTag = "Live_File";
	public static final String live_file_text =
			"Convenience parameter sets Wait_For_File=true,"
			+ " Detect_File_Change=true, and Close_on_EOF=false if true,"
			+ " or the opposites if false.  Optional.";

	/**
	 * Prefix for the error logged when the path cannot be opened and no class-path resource of
	 * that name exists.
	 */
	protected static final
			String not_readable_text = LocalizedText.Get
			( "not_readable_text", "File not readable" ) + ": ";

	public boolean detect_file_change = false;
	public File input_file = null;
	public boolean wait_for_file = false;

	/**
	 * Set by setLastRead and cleared by check_for_close when it reopens the file; while it is
	 * true, no further change checks run.
	 */
	protected boolean file_changed = false;
	/**
	 * Number of consecutive EOF reads; any read that returns data resets it to zero.
	 */
	protected int last_eof_count = 0;
	/**
	 * Size and modification time of the path as last observed, used as the baseline for the next
	 * change check.
	 */
	protected long last_file_size = 0, last_mod_date = 0;
	protected long reopen_count = 0;

	public MPSInputModuleFile()
	{
	}

	public MPSInputModuleFile( Node init_node )
			throws Exception
	{
		this();
		processInitNode( init_node );
	}

	public synchronized boolean setFromNode( Node node,
											 String node_name )
			throws Exception
	{
		// Live_File=true gives detect_file_change=true, wait_for_file=true and close_on_eof=false,
		// and false gives the opposites; every other tag goes to the superclass.
		if ( node_name != null && node_name.equals( live_file_XMLTag ) )
		{
			detect_file_change = GetBoolNodeValue( node );
			wait_for_file = detect_file_change;
			close_on_eof = !detect_file_change;
			return true;
		}
		else
			return super.setFromNode( node, node_name );
	}

	public synchronized boolean isGood()
	{
		return
				super.isGood()
						&& input_file != null;
	}

	protected synchronized void setLastRead( int value )
	{
		super.setLastRead( value );
		if ( detect_file_change && !file_changed )
		{
			if ( value < 0 )
			{
				last_eof_count++;
			}
			else
			{
				last_eof_count = 0;
			}
			if ( input_file.canRead() )
			{
				long f_size = input_file.length();
				long f_mod_date = input_file.lastModified();
				// A length below the last one seen, for example 5000 bytes and then 120, is
				// treated as a change.
				if ( f_size < last_file_size )
				{
					logInformative( "File change detected: shrank from "
							+ last_file_size + " to " + f_size
							+ " for " + input_file );
					file_changed = true;
				}
				// Three or more EOF reads in a row while the path's modification time keeps
				// advancing means the open stream sees no new data although the file at the path
				// is still being written.
				if ( last_eof_count > 2 && f_mod_date > last_mod_date )
				{
					logInformative
							( "File change detected: EOF count " + last_eof_count +
									" mod date still increasing from "
									+ last_mod_date + " to " + f_mod_date
									+ " for " + input_file );
					file_changed = true;
				}
				last_file_size = f_size;
				last_mod_date = f_mod_date;
			}
			else
			{
				logInformative
						( "File change detected: no longer readable: " + input_file );
				file_changed = true;
				// Zeroing the baseline means no stale size or date is compared; getInputStream
				// records fresh values on reopen.
				last_file_size = 0;
				last_mod_date = 0;
			}
		}
	}

	protected synchronized boolean check_for_close()
	{
		// Reopening waits until the path is readable again; until then the superclass decides, so
		// with close_on_eof false the module keeps retrying.
		if ( file_changed && input_file.canRead() )
		{
			logSignificant
					( "File change detected, accumulated bytes read: " + total_read_bytes +
							", dispatched " + num_dispatched +
							", re-opening file: " + input_file );
			file_changed = false;
			reopen_count++;
			// Closing and dropping the old buffer makes getInputStream open a new one; returning
			// false stops the read loop from closing the module.
			if ( stream_buffer != null )
			{
				stream_buffer.close();
				stream_buffer = null;
			}
			getInputStream();
			return false;
		}
		else
		{
			return super.check_for_close();
		}
	}

	protected synchronized StreamBuffer getInputStream()
	{
		if ( stream_buffer == null )
		{
			try
			{
				String fname = input_file.getName();
				InputStream is = null;
				// Standard input has no size or date, so the change baseline is not updated for
				// it.
				if ( fname.equals( "-" ) || fname.equals( "stdin" ) )
				{
					is = System.in;
				}
				else if ( input_file.canRead() )
				{
					is = new FileInputStream( input_file );
					if ( fname.endsWith( ".gz" ) )
					{
						is = new GZIPInputStream( is );
					}
					// Baseline taken at open time, which is what setLastRead compares against.
					last_file_size = input_file.length();
					last_mod_date = input_file.lastModified();
				}
				else if ( !wait_for_file )
				{
					is = ClassLoader.getSystemResourceAsStream( fname );
					if ( is != null )
					{
						detect_file_change = false;
						close_on_eof = true;
					}
					else
					{
						Logger.LogError( not_readable_text +
								input_file.getPath() );
						terminate();
					}
				}
				// If the path is unreadable and waiting is on, is stays null, no buffer is made,
				// and the caller waits and retries on the next read.
				if ( is != null )
				{
					setInputStream( is, fname );
				}
			}
			catch ( Throwable t )
			{
				Logger.LogError( t );
				terminate();
			}
		}
		return stream_buffer;
	}

	protected String thread_status_query()
	{
		String ret_val = super.thread_status_query();
		if ( detect_file_change )
		{
			// Reopen count is placed before the inherited status fields only when detection is
			// active.
			ret_val = ",reopens=" + reopen_count + ret_val;
		}
		return ret_val;
	}

}
