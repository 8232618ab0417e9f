/*
 * Base for input modules that turn a byte stream into lines and dispatch each non-empty line. A
 * subclass supplies the source through getInputStream and setInputStream. read_input takes the
 * current StreamBuffer, which reads available bytes, splits them on NUL, LF, CR or FF through
 * extract_line, moves unconsumed bytes to the front, and applies the overflow policy when a full
 * buffer holds no terminator. When StreamBuffer.read_input returns true, the stream is closed and
 * the module terminates. setLastRead runs after every read and check_for_close runs at EOF, and
 * both are hooks for subclasses.
 */
package com.lorsalix.mps;

import com.lorsalix.util.LocalizedText;

import java.io.InputStream;

public abstract class MPSInputModuleStream extends MPSInputModule
{
	public static final String version_string =
			"$Id: MPSInputModuleStream.java,v 1.18 2007/02/08 22:10:48 devuser Exp $";

	public static final String buffer_size_XMLTag = "Buffer_Size";
	public static final int buffer_size_default = 2048;
	public static final int buffer_size_min = 1;
	public static final String buffer_size_text =
			"Specifies the buffer size (in bytes), and implicitly the maximum"
			+ " line width (depending on the overflow policy).  Optional,"
			+ " default: " + buffer_size_default + ".";

	public static final String close_on_eof_XMLTag = "Close_On_EOF";
	public static final boolean close_on_eof_default = true;
	public static final String close_on_eof_text =
			"Indicates action to take when EOF is reached"
			+ " on a stream.  If true, the input source is closed on"
			+ " an EOF return from reading.  Otherwise, the read call is"
			+ " attempted again later.  Setting this value to false can be"
			+ " used for \"live\" files.  Optional, default: true.";

	public static final String overflow_policy_XMLTag = "Overflow_Policy";
	/**
	 * read_input compares these by identity, so overflow_policy must hold one of these exact
	 * instances.
	 */
	public static final String OBOP_close = "close";
	public static final String OBOP_dispatch = "dispatch";
	public static final String OBOP_grow = "grow";
	public static final String OBOP_ignore = "ignore";
	public static final String overflow_policy_default = OBOP_grow;
	public static final
			String[] overflow_policy_set =
			{
					OBOP_close, OBOP_dispatch, OBOP_grow,
					OBOP_ignore
			};
	public static final String overflow_policy_text =
			"Policy determines action taken when a buffer-overrun"
			+ " is detected(i.e., when there is no line terminator in a full"
			+ " buffer).  Optional, default: " + overflow_policy_default + ".";

	protected static final
			String total_reads_text = LocalizedText.Get
			( "total_reads_text", "total reads" ) + ": ";

	protected static final
			String total_read_bytes_text = LocalizedText.Get
			( "total_read_bytes_text", "total read bytes" ) + ": ";

	protected static final
			String last_read_text = LocalizedText.Get
			( "last_read_text", "last read return" ) + ": ";

	protected static final
			String from_text = " " +
			LocalizedText.Get( "from_text", "from" ) + " ";

	protected static final
			String saw_eof_text = LocalizedText.Get
			( "saw_eof_text", "Saw EOF" ) + from_text;

	protected static final
			String read_bytes_text = LocalizedText.Get
			( "read_bytes_text", "Read bytes" ) + ": ";

	/**
	 * Used only when a StreamBuffer is constructed, so later changes affect only buffers created
	 * afterward.
	 */
	public int buffer_size = buffer_size_default;
	public boolean close_on_eof = close_on_eof_default;
	public String overflow_policy = overflow_policy_default;

	/**
	 * Null means no source is open; subclasses open one lazily in getInputStream when this is
	 * null.
	 */
	protected StreamBuffer stream_buffer = null;
	protected String stream_name = null;

	/**
	 * Accumulated over every buffer this module has used; these are never reset when the source is
	 * reopened.
	 */
	protected long total_reads = 0,
			total_read_bytes = 0;

	protected int last_read = 0;

	/**
	 * Bytes from offset up to num_bytes have been read but not consumed. unfragmented false marks
	 * them as the tail of a line dropped under the ignore policy.
	 */
	protected class StreamBuffer
	{
		protected InputStream stream;
		protected String stream_name;
		protected byte[] buffer;
		protected int num_bytes,
				offset;
		protected long bytes_read;
		protected boolean unfragmented;

		public
		StreamBuffer( InputStream is,
					  String is_name )
		{
			stream = is;
			stream_name = is_name;
			buffer = new byte[ buffer_size ];
			reset();
		}

		public synchronized void reset()
		{
			bytes_read = num_bytes = offset = 0;
			unfragmented = true;
		}

		public int available()
		{
			int ret_val = 0;
			InputStream is = getStream();
			if ( is != null )
			{
				try
				{
					ret_val = is.available();
				}
				catch ( Throwable t )
				{
					logWarning( t );
				}
			}
			return ret_val;
		}

		public boolean read_input()
				throws Exception
		{
			InputStream is = getStream();
			if ( is == null )
			{
				return true;
			}
			// Reads no more than fits and no more than available() reports, but at least 1, so the
			// read blocks until data or EOF. For example, 2000 bytes held in a 2048 buffer with
			// 500 available gives 48.
			int num_left = buffer.length - num_bytes,
					num_to_read = is.available();
			if ( num_to_read > num_left )
			{
				num_to_read = num_left;
			}
			if ( num_to_read < 1 )
			{
				num_to_read = 1;
			}
			total_reads++;
			int nread = is.read( buffer, num_bytes, num_to_read );
			setLastRead( nread );
			if ( getStream() == null )
			{
				return true;
			}
			// At EOF, if check_for_close agrees, trailing bytes without a terminator are
			// dispatched as a last line unless they belong to an ignored line; true then closes
			// the module.
			if ( nread < 0 && check_for_close() )
			{
				logInformative( saw_eof_text + get_stream_id() );
				if ( num_bytes > 0 && unfragmented )
				{
					parse( new String( buffer,
							offset, num_bytes ) );
				}
				return true;
			}
			else if ( nread <= 0 )
			{
				waitSome();
				return false;
			}
			logTrivial( read_bytes_text + nread +
					from_text + get_stream_id() );
			num_bytes += nread;
			bytes_read += nread;
			total_read_bytes += nread;

			while ( extract_line( this ) ) ;
			// Compaction: with num_bytes 100 and offset 80, the remaining 20 bytes move to the
			// start, offset becomes 0 and num_bytes 20.
			num_left = num_bytes - offset;
			if ( offset > 0 )
			{
				for ( int i = 0; i < num_left; i++ )
				{
					buffer[ i ] = buffer[ offset++ ];
				}
				offset = 0;
				num_bytes = num_left;
			}
			// A buffer that is still full after extraction contains no terminator.
			if ( num_bytes == buffer.length )
			{
				if ( overflow_policy == OBOP_dispatch )
				{
					// The whole buffer goes out as one line, and the rest of that line arrives
					// later as a separate line.
					parse( new String( buffer ) );
					num_bytes = 0;
				}
				else if ( overflow_policy == OBOP_grow )
				{
					// Grows by buffer_size each time, for example 2048, then 4096, then 6144, so
					// the line can complete.
					byte[] new_buffer =
							new byte[ buffer.length + buffer_size ];
					for ( int i = 0; i < buffer.length; i++ )
					{
						new_buffer[ i ] = buffer[ i ];
					}
					buffer = new_buffer;
					logInformative( "Buffer grown to " + buffer.length
							+ " bytes." );
				}
				else if ( overflow_policy == OBOP_ignore )
				{
					// drop the over-long line; its remainder is skipped
					// up to the next terminator
					num_bytes = 0;
					// The remainder is skipped because extract_line parses nothing while
					// unfragmented is false, until it passes a terminator.
					unfragmented = false;
				}
				else
				{
					// Under the close policy, returning true closes the source and terminates the
					// module.
					return true;
				}
			}
			return false;
		}

		protected synchronized InputStream getStream()
		{
			return stream;
		}

		/**
		 * Runs of terminators are collapsed, so CR LF or blank lines never produce an empty line.
		 */
		protected boolean skipTerminators()
		{
			boolean retVal = false;
			while ( offset < num_bytes
					&& MPSInputModuleStream.this.is_terminator
					( buffer[ offset ] ) )
			{
				offset++;
				retVal = true;
			}
			return retVal;
		}

		/**
		 * Returns an absolute buffer index, or -1 when no terminator follows offset.
		 */
		protected int nextTerminator()
		{
			for ( int i = offset; i < num_bytes; i++ )
			{
				if ( MPSInputModuleStream.this.is_terminator
						( buffer[ i ] ) )
				{
					return i;
				}
			}
			return -1;
		}

		protected boolean emptyBuffer()
		{
			return offset >= num_bytes;
		}

		protected byte currentByte()
		{
			return buffer[ offset ];
		}

		protected synchronized void close()
		{
			try
			{
				stream.close();
			}
			catch ( Throwable t )
			{
				logWarning( t );
			}
		}

		public synchronized String get_stream_id()
		{
			String stream_id = parent_id_string();
			if ( stream_name != null )
			{
				stream_id +=
						from_text + stream_name;
			}
			return stream_id;
		}
	}

	public MPSInputModuleStream()
	{
	}

	public int available()
	{
		int ret_val = 0;
		StreamBuffer sb = getBuffer();
		if ( sb != null )
		{
			ret_val = sb.available();
		}
		return ret_val;
	}

	protected synchronized StreamBuffer getBuffer()
	{
		return stream_buffer;
	}

	/**
	 * Values of zero or below are ignored.
	 */
	protected synchronized void setBufferSize( int buffer_size )
	{
		if ( buffer_size > 0 )
		{
			this.buffer_size = buffer_size;
		}
	}

	protected synchronized void setLastRead( int value )
	{
		last_read = value;
	}

	protected synchronized int getBufferSize()
	{
		return buffer_size;
	}

	protected synchronized void setCloseOnEOF( boolean close_on_eof )
	{
		this.close_on_eof = close_on_eof;
	}

	protected synchronized boolean getCloseOnEOF()
	{
		return close_on_eof;
	}

	/**
	 * Accepts a name equal to a known policy and stores the array's own instance, which keeps the
	 * identity comparisons in read_input valid; an unknown name or null returns false and leaves
	 * the policy unchanged.
	 */
	protected synchronized boolean setOverflowPolicy( String new_policy )
	{
		for ( int i = 0; i < overflow_policy_set.length; i++ )
		{
			if ( overflow_policy_set[ i ] == new_policy ||
					overflow_policy_set[ i ].equals( new_policy ) )
			{
				overflow_policy = overflow_policy_set[ i ];
				return true;
			}
		}
		return false;
	}

	protected synchronized String getOverflowPolicy()
	{
		return overflow_policy;
	}

	/**
	 * Returns false and does nothing unless is_new is non-null and the module is running or
	 * suspended; the new buffer replaces the field without closing the previous one.
	 */
	protected synchronized boolean setInputStream( InputStream is_new,
												   String is_name )
	{
		boolean retVal = false;
		if ( is_new != null
				&& ( current_state == IMS_Running
				|| current_state == IMS_Suspended ) )
		{
			stream_buffer = new StreamBuffer( is_new, is_name );
			stream_name = is_name;
			retVal = true;
		}
		return retVal;
	}

	protected synchronized StreamBuffer getInputStream()
	{
		return stream_buffer;
	}

	protected synchronized void closeInputStream()
	{
		closeInputStream( true );
	}

	protected synchronized void closeInputStream( boolean do_term )
	{
		if ( stream_buffer != null )
		{
			stream_buffer.close();
			stream_buffer = null;
		}
		if ( do_term )
		{
			terminate();
		}
	}

	public synchronized String status()
	{
		return super.status()
				+ ", " + total_reads_text + total_reads
				+ ", " + total_read_bytes_text + total_read_bytes
				+ ", " + last_read_text + last_read;
	}

	protected String thread_status_query()
	{
		return ",reads=" + total_reads + ",bytes=" + total_read_bytes
				+ ",last_read=" + last_read + super.thread_status_query();
	}

	/**
	 * One step of the module loop; with no open source it only waits.
	 */
	protected void read_input()
			throws Exception
	{
		StreamBuffer sb = getInputStream();
		if ( sb != null )
		{
			if ( sb.read_input() )
			{
				closeInputStream();
			}
		}
		else
		{
			waitSome();
		}
	}

	/**
	 * Closes the source without calling terminate, then logs the totals.
	 */
	protected void thread_stop( long counter )
	{
		closeInputStream( false );
		super.thread_stop( counter );
		logInformative( "\t" + total_reads_text + total_reads );
		logInformative( "\t" + total_read_bytes_text + total_read_bytes );
	}

	/**
	 * NUL, LF, CR and FF all end a line.
	 */
	protected boolean is_terminator( byte b )
	{
		return b == '\0' || b == '\n' || b == '\r' || b == '\f';
	}

	/**
	 * Example: "ab\r\ncd" with offset 0 parses "ab", moves offset past both CR and LF to 4 and
	 * returns true; the next call finds no terminator, returns false and leaves "cd" for the next
	 * read.
	 */
	protected boolean extract_line( StreamBuffer stream_buffer )
	{
		if ( stream_buffer.num_bytes > stream_buffer.buffer.length )
		{
			stream_buffer.num_bytes = stream_buffer.buffer.length;
		}
		// Passing a terminator at the front ends any ignored fragment, so the next text counts as
		// a fresh line.
		if ( stream_buffer.skipTerminators() )
		{
			stream_buffer.unfragmented = true;
		}
		if ( stream_buffer.offset >= stream_buffer.num_bytes )
		{
			return false;
		}
		int index = stream_buffer.nextTerminator();
		if ( index >= 0 )
		{
			int num = index - stream_buffer.offset;
			if ( num > 0 && stream_buffer.unfragmented )
			{
				// Bytes are decoded with the platform default charset.
				parse( new String( stream_buffer.buffer,
						stream_buffer.offset, num ) );
			}
			stream_buffer.offset = index + 1;
			stream_buffer.skipTerminators();
			stream_buffer.unfragmented = true;
			return true;
		}
		return false;
	}

	protected void parse( String line )
	{
		if ( line != null )
		{
			dispatch( line );
		}
	}

	public synchronized String id_string()
	{
		String retVal = parent_id_string();
		if ( stream_name != null )
		{
			retVal = retVal + from_text + stream_name;
		}
		return retVal;
	}

	/**
	 * In the base class this decides by close_on_eof alone; false makes EOF a pause to retry.
	 */
	protected synchronized boolean check_for_close()
	{
		return close_on_eof;
	}

	// lets StreamBuffer reach the superclass id_string
	private synchronized String parent_id_string()
	{
		return super.id_string();
	}
}
