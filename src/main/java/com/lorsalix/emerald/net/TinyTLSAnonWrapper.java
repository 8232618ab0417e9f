package com.lorsalix.emerald.net;

import anon.AnonChannel;
import anon.tor.tinytls.TinyTLSAnon;

import com.lorsalix.emerald.message.EmeraldParsing;
import com.lorsalix.util.Logger;

import logging.LogLevel;

/**
 * Wraps an AnonChannel in a TLS client session, using root and client certificates read from the
 * files named in the parameters.
 */
public class TinyTLSAnonWrapper
{
 public static final String version_string =
  "$Id: TinyTLSAnonWrapper.java,v 1.11 2007/02/08 22:10:49 jdoe Exp $";
 protected String root_certificate_file;
 protected String client_certificate_file;
 protected String client_certificate_password;
 protected int handshake_log;

 /**
  * Only the parameter constructor may be used.
  */
 private TinyTLSAnonWrapper() { super(); }
 public TinyTLSAnonWrapper(EmeraldParsing params) throws Exception
  {
   super();
// root_fn: Name of file where root certificate may be
// found that is used to validate the remote end of the tunnel
   root_certificate_file = params.pullString("root_fn",null);
// client_fn: Name of file where client certificate may be
   client_certificate_file = params.pullString("client_fn",null);
// client_pw: Password to access the aforementioned certificate
   client_certificate_password = params.pullString("client_pw",null);
// hs_log: A flag to Logger as used in EmeraldTransportAnon
   handshake_log = params.pullInt("hs_log",LogLevel.DEBUG);
   // Runs after all pulls, so only leftover parameters are reported.
   handle_extras(params);
  }

// for now, this is only a passthrough
 public AnonChannel wrapChannel(AnonChannel ac) throws Exception
  {
   TinyTLSAnon retVal;
   retVal = new TinyTLSAnon(ac);
   retVal.setRootFromFile(root_certificate_file);
   retVal.setClientFromKeyStore(client_certificate_file,client_certificate_password);
   logInformative("Initiating TLS handshake for " + ac);
   // The extra logging covers only the handshake. The finally block turns it off even when the
   // handshake throws.
   EmeraldTransportAnon.StartAnonLogging(this,handshake_log);
   try { retVal.startHandshake(); }
   finally { EmeraldTransportAnon.StopAnonLogging(this,handshake_log); }
   return retVal;
  }

 public void handle_extras(EmeraldParsing params)
  { params.log_unrecognized(this); }

 protected void logInformative(Object o)
  { Logger.LogInformative(o); }

 public String toString()
  {
   String retVal = this.getClass().getName();
   int ixdot = retVal.lastIndexOf('.');
   if (ixdot >= 0) retVal = retVal.substring(ixdot+1);
   retVal += "(";
   if (root_certificate_file != null)
     retVal += " root_fn='"+root_certificate_file+"'";
   if (client_certificate_file != null)
     retVal += " client_fn='"+client_certificate_file+"'";
   // The password is masked and never printed.
   if (client_certificate_password != null)
     retVal += " client_pw='****'";
   return retVal + " )";
  }
}
