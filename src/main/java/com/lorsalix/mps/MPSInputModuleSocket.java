/*
 * Reads lines from a TCP connection to Server_Host:Server_Port, optionally bound to a local
 * address and port, and reuses the stream module's line splitting. getInputStream connects only
 * when no buffer exists. After a SocketException the buffer stays null, so the read loop waits and
 * the next read tries to connect again. Any other failure terminates the module. closeInputStream
 * releases the buffer and the socket before deciding whether to terminate.
 */
package com.lorsalix.mps;

import com.lorsalix.util.LocalizedText;
import com.lorsalix.util.Logger;

import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

import org.w3c.dom.Node;

public class MPSInputModuleSocket extends MPSInputModuleStream
{
	public static final String version_string =
			"$Id: MPSInputModuleSocket.java,v 1.11 2007/02/08 22:10:47 devuser Exp $";

	public static final String StreamNamePrefix
			= LocalizedText.Get( "StreamNamePrefix", "Remote" ) + " ";

	public static final String host_XMLTag = "Server_Host";
	public static final String host_text =
			"The server host IP name/address to connect to.  Required.";

	public static final String port_XMLTag = "Server_Port";
	public static final int port_min = 1;
	public static final int port_max = 65535;
	public static final String port_text =
			"The server TCP port number to connect to.  Required.";

	public static final String bind_host_XMLTag = "Bind_Host";
	public static final String bind_host_text =
			"The local end host IP name/address to bind to.  Optional.";

	public static final String bind_port_XMLTag = "Bind_Port";
	public static final int bind_port_min = 0;
	public static final int bind_port_max = 65535;
	public static final String bind_port_text =
			"The local end TCP port number to bind to.  Optional.";

	protected Socket socket = null;
	public InetAddress host = null;
	/**
	 * Stays -1 until configured, which keeps isGood false.
	 */
	public int port = -1;
	public InetAddress bind_host = null;
	/**
	 * With bind_host null and bind_port 0, the Socket constructor uses any local address and an
	 * ephemeral local port.
	 */
	public int bind_port = 0;

	public MPSInputModuleSocket()
	{
	}

	public MPSInputModuleSocket( Node init_node )
			throws Exception
	{
		this();
		processInitNode( init_node );
	}

	public synchronized boolean setFromNode( Node node,
											 String node_name )
			throws Exception
	{
		// After each accepted host or port tag the display name is rebuilt, so it reflects
		// whichever of the two has been set so far.
		boolean retVal = super.setFromNode( node, node_name );
		if ( retVal && node_name != null )
		{
			if ( node_name.equals( host_XMLTag )
					|| node_name.equals( port_XMLTag ) )
				stream_name = StreamNamePrefix
						+ SockAddrString( host, port );
		}
		return retVal;
	}

	public synchronized boolean isGood()
	{
		return
				super.isGood()
						&& host != null && port > 0;
	}

	protected synchronized StreamBuffer getInputStream()
	{
		if ( stream_buffer == null )
		{
			try
			{
				socket = new Socket( host, port,
						bind_host, bind_port );
				setInputStream( socket.getInputStream(),
						StreamNamePrefix
								+ SockAddrString( host, port ) );
			}
			catch ( SocketException se )
			{
				Logger.LogWarning( se );
				socket = null;
			}
			catch ( Throwable t )
			{
				Logger.LogError( t );
				socket = null;
				terminate();
			}
		}
		return stream_buffer;
	}

	protected synchronized void closeInputStream( boolean do_term )
	{
		// Passing false lets the socket be closed before any termination takes place.
		super.closeInputStream( false );
		if ( socket != null )
		{
			CloseSocket( socket );
			socket = null;
		}
		if ( do_term )
		{
			terminate();
		}
	}

}
