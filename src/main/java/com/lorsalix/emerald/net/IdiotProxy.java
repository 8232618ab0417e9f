/*
 * Runs a plain local relay that carries an SSL client connection over an existing AnonChannel. A
 * Listener thread opens a ServerSocket and queues each accepted socket, with an expiry time, in
 * idiot_sockets. wrapChannel starts that thread if needed, waits for its port, connects an SSL
 * socket to it, and picks out the accepted socket whose remote address is the SSL socket's local
 * address. A Connection then runs two IOThreads that copy bytes between that accepted socket and
 * the channel, while callers use the SSL socket's own streams. shutdown makes isValid false, which
 * stops the Listener and drops queued sockets.
 */
package com.lorsalix.emerald.net;

import anon.AnonChannel;

import com.lorsalix.emerald.message.EmeraldException;
import com.lorsalix.emerald.message.EmeraldParsing;
import com.lorsalix.emerald.message.EmeraldSSLWrapper;
import com.lorsalix.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.Vector;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class IdiotProxy extends EmeraldSSLWrapper
{
 public static final String version_string =
"$Id: IdiotProxy.java,v 1.18 2007/02/08 22:10:49 jdoe Exp $";
// This is meant as a simplest-possible proxy.
// There are no smarts in this proxy.
// For decent entry points, search for:
//    IdiotProxy() and wrapChannel()

 public static InetAddress LoopbackAddress()
  {
   // Resolution failure is logged and reported as null rather than thrown.
   try { return InetAddress.getByName("localhost"); }
   catch(Throwable t) { Logger.LogError(t); }
   return null;
  }

 protected int idiot_accept_to;
 protected int idiot_backlog;
 protected int idiot_expires;
 protected String idiot_host;
 protected int idiot_port;
 protected int idiot_port_iter;
 /**
  * Stays 0 until getSS binds a socket, and is reset to 0 when binding fails; get_idiot_port_used
  * treats anything below 1 as no port.
  */
 protected int idiot_port_used = 0;
 /**
  * Holds Accepted entries waiting to be matched; every reader and writer locks the vector itself,
  * not the proxy.
  */
 protected Vector idiot_sockets = new Vector();
 /**
  * Created once, on the first get_idiot_port_used call, under the proxy's lock.
  */
 protected Listener idiot_listener = null;

 public IdiotProxy(EmeraldParsing params) throws EmeraldException
  { super(params); }

 protected void handle_remaining_params(EmeraldParsing params)
  {
// accept_to: an int that specifies how long to wait on 'accept()' before
//       checking for expired proxy entries and then just try again
   idiot_accept_to = params.pullInt("accept_to",10000);
// backlog: an int that tells ServerSocket("accept()"s, 'backlog' parm
   idiot_backlog = params.pullInt("backlog",50);
// expires: an int that tells the number of milliseconds to wait for a matching
//       SSL request to come in until we decide to close the proxy connection.
   idiot_expires = params.pullInt("expires",60000);
// host: an String that tells which address to listen on
   idiot_host = params.pullString("host","localhost");
// port: an int that specifies which port number to listen on.
//       If port number is zero (0), system will choose a port value for us.
   idiot_port = params.pullInt("port",0);
// port_iter: an int specifies the number of times we'll try to get a port#
   idiot_port_iter = params.pullInt("port_iter",500);
// let the superclass handle the remaining common parameters
   super.handle_remaining_params(params);
  }

 /**
  * Only marks the proxy invalid and closes queued sockets; the Listener sees the change after its
  * current accept returns, which can take up to accept_to milliseconds.
  */
 public synchronized void shutdown()
  {
   idiot_backlog = -1; // a neg backlog means, shutdown invoked
   idiot_host = null;
   idiot_port = -1; // a neg port# means, shutdown invoked
   synchronized(idiot_sockets)
    {
     Iterator i = idiot_sockets.iterator();
     while (i.hasNext())
      {
       Accepted a = (Accepted) i.next();
       a.invalid();
       i.remove();
      }
    }
  }

 /**
  * A backlog configured as 0 or less also makes this false, so the Listener loop would not run.
  */
 public synchronized boolean isValid()
  { return idiot_backlog > 0 && idiot_port >= 0; }

 /**
  * Polls for the port the Listener bound, up to port_iter times, and returns 0 if none was set in
  * time.
  */
 public int get_idiot_port_used()
  {
   long sleep_for = 1L;
   for (int i=0;i<idiot_port_iter;i++) {
     synchronized(this) {
      if (idiot_listener == null)
       idiot_listener = new Listener(this);
      if (idiot_port_used > 0) return idiot_port_used; }
     // The first six passes only yield; later passes sleep 1, 2, 4 ms and so on, doubling until
     // the delay reaches 65536 ms. An interrupted sleep just moves on to the next pass.
     if (i > 5) { try
      {
       Thread.sleep(sleep_for);
       if (sleep_for < 60000L)
        sleep_for = sleep_for << 1; // slow down
      } catch (Throwable t) { continue; } }
     else Thread.yield(); } // start by polling fast
   return idiot_port_used;
  }

// for now, this is only a passthrough
 public AnonChannel wrapChannel(AnonChannel channel) throws IOException
  {
// try to open connection to the SSL server
   int conn_to = get_idiot_port_used();
   // Every failure path closes the channel. A refused connection or a failed handshake then
   // throws; the others return null, so callers must check for null.
   if (conn_to < 1)
    {
     logError("Unable to establish local listen port: "+idiot_port);
     channel.close();
     return null;
    }
   String middle = "port="+conn_to;
   if (idiot_host != null) middle += ", host="+idiot_host;
   logInformative("Attempting to connect to "+middle);
   SSLSocket sock_ssl;
   try { sock_ssl = getSocket(idiot_host,conn_to); }
   catch (IOException ioe) { channel.close(); throw ioe; }
   if (sock_ssl == null)
    {
     logError("Unable to connect to "+middle);
     channel.close();
     return null;
    }
   // Pairs the outgoing SSL socket with the server side of the same loopback connection.
   Socket sock_link = find_match(sock_ssl);
   if (sock_link != null)
    {
     Connection retVal;
     // The Connection starts its copy threads before the handshake, because the handshake bytes
     // written to sock_ssl reach the channel only through the thread reading sock_link.
     retVal = new Connection(this,channel,sock_link,sock_ssl);
     try { sock_ssl.startHandshake(); }
     catch (IOException ioe) { retVal.close(); throw ioe; }
     return retVal;
    }
   logError("Failed to establish link through "+middle);
   sock_ssl.close();
   channel.close();
   return null;
  }

 /**
  * Caches the socket factory in sf on first use, so a context set after that has no effect.
  */
 public synchronized SSLSocket getSocket(String host, int port)
 throws IOException,
        UnknownHostException
  {
   if (sf == null)
    {
// If we have a defined context, use its SocketFactory
     if (context != null) sf = context.getSocketFactory();
// Else fall back to whatever the default is.
     if (sf == null) sf = SSLSocketFactory.getDefault();
    }
   SSLSocket s = (SSLSocket) sf.createSocket(host, port); 
   s.setNeedClientAuth(client_auth);
   logInformative("Created connection: ",s);
   // The proxy itself is notified when the handshake completes.
   s.addHandshakeCompletedListener(this);
   return s;
  }

// Waits for the accepted socket whose remote address is the
// local address of the given SSL socket
 protected Socket find_match(Socket ssl)
  {
   // Spins with Thread.yield until a match is found or the SSL socket reports it is not connected.
   while (ssl.isConnected()) {
     synchronized(idiot_sockets) {
       long now = System.currentTimeMillis();
       Iterator i = idiot_sockets.iterator();
       SocketAddress local = null, remote = null;
       while (i.hasNext())
        {
         Accepted a = (Accepted) i.next();
         // Expired entries are closed and dropped as the scan passes them.
         if (a.invalid(now)) { i.remove(); continue; }
         Socket link = a.sock;
         local = ssl.getLocalSocketAddress();
         remote = link.getRemoteSocketAddress();
         if (local.equals(remote) == false) continue;
         i.remove();
         return link;
        }
      }
     Thread.yield(); }
   return null;
  }

 /**
  * Exposes the SSL socket's streams as an AnonChannel, while its threads move the encrypted bytes
  * between the loopback socket and the wrapped channel.
  */
 public static class Connection implements AnonChannel
  {
   AnonChannel channel;
   boolean closed;
   Socket sock_ssl;
   Socket sock_link;
   private final IdiotProxy proxy;
   public Connection(IdiotProxy proxy,
                     AnonChannel channel,
                     Socket sock_link,
                     Socket sock_ssl) throws IOException
    {
     super();
     this.proxy = proxy;
     this.channel = channel;
     this.sock_link = sock_link;
     this.sock_ssl = sock_ssl;
     closed = sock_ssl == null;
     int bsize = channel.getOutputBlockSize();
     String sock_ssl_string = sock_ssl.toString();
     proxy.logInformative("Spawning IO threads for "+sock_ssl_string);
     // Both threads use the wrapped channel's output block size as their buffer size.
     new IOThread(this,bsize,sock_link.getInputStream(),channel.getOutputStream(),"SSL -> channel: "+sock_ssl_string);
     new IOThread(this,bsize,channel.getInputStream(),sock_link.getOutputStream(),"SSL <- channel: "+sock_ssl_string);
    }

   /**
    * Returns null once closed or when the socket fails, so callers must check the result.
    */
   public OutputStream getOutputStream()
    {
     if (closed) return null;
     try { return sock_ssl.getOutputStream(); }
     catch (Throwable t) { proxy.logError(t); }
     return null;
    }

   public InputStream getInputStream()
    {
     if (closed) return null;
     try { return sock_ssl.getInputStream(); }
     catch (Throwable t) { proxy.logError(t); }
     return null;
    }

   public int getOutputBlockSize()
    { return channel.getOutputBlockSize(); }

   /**
    * Closes both sockets and the wrapped channel, logging errors from the sockets so that one
    * failure does not stop the rest. The closed flag makes repeated calls do nothing.
    */
   public synchronized void close()
    {
     if (closed) return;
     try
      {
       if (sock_ssl != null)
        {
         proxy.logInformative("Closing connection for "+sock_ssl);
         sock_ssl.close();
        }
      }
     catch (Throwable t) { proxy.logError(t); }
     try
      {
        if (sock_link != null) sock_link.close();
      }
     catch (Throwable t) { proxy.logError(t); }
     if (channel != null)
      {
       channel.close();
      }
     sock_ssl = null;
     sock_link = null;
     channel = null;
     closed = true;
    }

   /**
    * Copies one direction until end of stream or an error, then closes its output stream so the
    * other side sees end of stream. It starts itself from the constructor.
    */
   public static class IOThread extends Thread
    {
     byte[] buffer;
     InputStream is;
     OutputStream os;
     private final Connection connection;
     public IOThread(Connection connection,
                     int bsize,
                     InputStream is,
                     OutputStream os,
                     String name)
      {
       super(name);
       this.connection = connection;
       buffer = new byte[bsize];
       this.is = is;
       this.os = os;
       start();
      }

     public void run()
      {
       connection.proxy.logInformative("Starting IOThread for "+getName());
       long total_read = 0L;
       while(true) try
        {
         int n,off;
         try { n = is.read(buffer); }
         catch (InterruptedIOException iioe)
          {
           connection.proxy.logTrivial(iioe);
           // A timed-out or interrupted read still forwards whatever bytes it had already
           // transferred.
           n = iioe.bytesTransferred;
          }
         connection.proxy.logTrivial("Read returns "+n+" for "+getName());
         // A read of -1 (end of stream) or 0 ends the copy.
         if (n <= 0) break;
         total_read += n;
         off = 0;
         while(n > 0) try
          {
           os.write(buffer,off,n);
           break; // all done
          }
         catch (InterruptedIOException iioe)
          {
           connection.proxy.logTrivial(iioe);
           // Retries only the part that was not written: with n=100 and 40 bytes transferred, the
           // next write sends 60 bytes starting at offset 40.
           n -= iioe.bytesTransferred;
           off += iioe.bytesTransferred;
          }
         }
       catch (Throwable t) { connection.proxy.logWarning(t); break; }
       connection.proxy.logInformative("Ending IOThread for "+getName()+" Transfered "+total_read+" bytes.");
       try { os.close(); }
       catch (Throwable t) { connection.proxy.logInformative(t); }
      }
    }
  }

 /**
  * Inner class, so the expiry and logging come from the enclosing proxy.
  */
 public class Accepted
  {
   Socket sock;
   long expires;
   public Accepted(Socket sock)
    {
     // Example: accepted at time 1000 with expires 60000, the entry lapses at 61000.
     expires = System.currentTimeMillis()+idiot_expires;
     this.sock = sock;
    }
   /**
    * Returns true for an entry already closed, or closes it and returns true once now reaches
    * expires.
    */
   public synchronized boolean invalid(long now)
    {
     if (sock == null) return true;
     if (expires > now) return false;
     invalid();
     return true;
    }
   public synchronized void invalid()
    {
     if (sock != null) {
      logInformative("Socket timed out: "+sock);
      try { sock.close(); } catch (Throwable t) { logWarning(t); }
      sock = null; }
    }
  }

 /**
  * Synchronized with get_idiot_port_used so the polling thread sees the new port.
  */
 protected synchronized void set_idiot_port_used(int new_value)
  {
   if (new_value > 0)
    logInformative("Listen port acquired: "+new_value);
   this.idiot_port_used = new_value;
  }

 /**
  * Binds the configured host and port. With port 0 the system picks the port, and getLocalPort
  * reports the real one.
  */
 protected ServerSocket getSS()
  {
   InetAddress host = null;
   try {
       host = InetAddress.getByName(idiot_host);
       ServerSocket retVal = new ServerSocket(idiot_port,idiot_backlog,host);
       retVal.setSoTimeout(idiot_accept_to);
       set_idiot_port_used(retVal.getLocalPort());
       return retVal; }
   catch (Throwable t) { logWarning(t); }
   // A failure leaves no socket, so the Listener tries again on its next pass.
   set_idiot_port_used(0);
   return null;
  }

 /**
  * The socket timeout makes accept return periodically, so expiry checks and the shutdown test run
  * even when no client connects.
  */
 protected void accept(ServerSocket ss)
  {
   try {
       Socket sock = ss.accept();
       if (sock == null) return;
       synchronized(idiot_sockets)
        { idiot_sockets.add(new Accepted(sock)); } }
   catch (SocketTimeoutException ste)
    {
     // Skipped after shutdown, since shutdown has already closed and removed every queued entry.
     if (isValid()) check_expirations();
    }
   catch (Throwable t) { logWarning(t); }
  }

 /**
  * Returns early on an empty list so that no time lookup is done.
  */
 protected void check_expirations()
  {
   synchronized(idiot_sockets) {
     Iterator i = idiot_sockets.iterator();
     if (i.hasNext() == false) return;
     long now = System.currentTimeMillis();
     while (i.hasNext())
      {
       Accepted a = (Accepted) i.next();
       if (a.invalid(now)) i.remove();
      }
    }
  }

 /**
  * Runs the accept loop for one proxy until isValid turns false, then closes its server socket.
  */
 public static class Listener extends Thread
  {
   private String for_what;
   private String status;
   private final IdiotProxy proxy;
   public Listener(IdiotProxy proxy)
    {
     super();
     this.proxy = proxy;
     // Built from the configured values, so a configured port of 0 shows here as 0.
     this.for_what = proxy.idiot_port+":"+
                     proxy.idiot_host+" backlog: "+
                     proxy.idiot_backlog;
     status = for_what;
     setName(status);
     start();
    }

   public void run()
    {
     proxy.logInformative("Starting thread: "+this+" for "+for_what);
     long count;
     ServerSocket socket = null;
     try {
       for (socket=null,count=0L;proxy.isValid();)
        {
         if (socket == null)
          {
           socket = proxy.getSS();
           // When the system chose the port, the thread name is updated to show the real one.
           if ((socket != null) &&
               (proxy.idiot_port_used != proxy.idiot_port))
            {
             status = for_what+" actual: "+proxy.idiot_port_used;
             setName(status);
            }
          }
         if (socket != null)
          {
           // The thread name carries the number of accept calls so far, which helps when
           // inspecting live threads.
           setName(status+" calls: "+count);
           count++;
           proxy.accept(socket);
          }
        }
     }
    catch (Throwable t) { proxy.logError(t); }
    // The server socket is closed whether the loop ended through shutdown or an error.
    if (socket != null) { try { socket.close(); } catch (Throwable t) { proxy.logError(t); } }
    proxy.logInformative("Ending Listener: "+this);
   }
  }

}
