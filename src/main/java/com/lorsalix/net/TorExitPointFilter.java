/*
 * Decides whether to refuse a socket by looking up its remote IP in a table that maps each listed
 * router address to a filter built from that router's accept and reject lines. The table is
 * downloaded as text at class load and rebuilt on demand at most once per update period. A new
 * table is assembled separately and only then swapped in, so deny keeps reading the previous table
 * meanwhile. Any remote address absent from the table is denied.
 */
package com.lorsalix.net;

import com.lorsalix.emerald.message.EmeraldSocketFilter;
import com.lorsalix.emerald.message.EmeraldSocketFilterInterface;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Denies a Socket unless its remote IP address is a Tor router whose
    exit policy admits it.
 */
public class TorExitPointFilter 
    implements EmeraldSocketFilterInterface
{
    public static final String
      version_string = "$Id: TorExitPointFilter.java,v 1.4 2007/02/08 22:10:49 devuser Exp $";

    private static final String _TorPolicyURL =
        "http://tor.noreply.org:9030/";
    private static final URL _TorPolicySvr = _TorServerURL();
    /**
     * Time in milliseconds of the last download attempt; zero means no attempt has been made yet.
     */
    private static long  _LastUpdate = 0L;
    /**
     * 15 minutes, which is 900000 ms.
     */
    private static final long _UpdatePeriod =15L*60L*1000L;
    /**
     * Group 2 is the dotted-quad address on a router line, which becomes the table key.
     */
    private static final Pattern _RouterPattern =
        Pattern.compile("^router\\s+(.*)\\s+(\\d+\\.\\d+\\.\\d+\\.\\d+)");
    /**
     * Group 3 is the first port or "*", and group 4 is the optional end port after a dash.
     */
    private static final Pattern _PortPattern =
        Pattern.compile("^(reject|accept)\\s+(.*):(\\d+|\\*)-?(\\d+)?\\s*");

    private static Hashtable _TorPolicies = new Hashtable();

    static{
      // Fills the table when the class loads, so the first deny call does not pay for the
      // download.
      _RefreshTorPolicies();
    }

    /**
     * On a malformed URL this logs the error and returns null.
     */
    private static URL _TorServerURL()
    {
      URL url = null;
      try{
        url = new URL(_TorPolicyURL);
      }
      catch(Exception e)
      {
        System.err.println("TorExitPointFilter failed to create URL \"" +
            _TorPolicyURL + "\"");
        System.err.flush();
      }
      return url;
    }

    /**
     * Synchronized so that concurrent cache misses in deny cannot start overlapping downloads.
     */
    private static synchronized void _RefreshTorPolicies()
    {
      Hashtable torPolicies = _TorPolicies; 
      long currTime = (new Date()).getTime();
      if(_LastUpdate == 0L || (currTime - _LastUpdate) >= _UpdatePeriod)
      {
        // The time is recorded before the download starts, so a failed attempt is not retried
        // until another full period has passed.
        _LastUpdate = currTime;
        BufferedReader bReader = null;
        try{
          URLConnection conn = _TorPolicySvr.openConnection();
          conn.setAllowUserInteraction(false);
          InputStreamReader isReader =
              new InputStreamReader(conn.getInputStream());
          bReader = new BufferedReader(isReader);
          String line;
          InetAddress inetAddr = null;
          EmeraldSocketFilter eSFilter = null;
          torPolicies = new Hashtable();
          while((line = bReader.readLine()) != null)
          {
            Matcher matcher = _RouterPattern.matcher(line);
            if(matcher.find()){
              String routerIP = matcher.group(2);
              inetAddr = InetAddress.getByName(routerIP);
              eSFilter = new EmeraldSocketFilter();
              torPolicies.put(inetAddr, eSFilter);
              continue;
            }
            // Policy lines that come before the first router line have no filter to attach to, so
            // they are skipped.
            if(inetAddr != null)
            {
              matcher = _PortPattern.matcher(line);
              if(matcher.matches())
              {
                String policyType = matcher.group(1);
                String ipAddress = matcher.group(2);
                String startPort = matcher.group(3);
                String endPort = matcher.group(4);

                boolean fIsReject =
                          policyType.equals("reject");
                // "*" means every port from 1 to 65535. For example, "accept *:80" gives 80..80,
                // and "reject *:6660-6667" gives 6660..6667.
                int port1 = 1, port2 = 65535;
                int nHostBits = 0;
                if(!startPort.equals("*"))
                {
                  port1 = Integer.parseInt(startPort);
                  port2 = port1;
                }
                if(endPort != null)
                  port2 = Integer.parseInt(endPort);
                boolean fIsLocal = false;
                // Address of this policy line; a wildcard matches any host
                InetAddress policyAddr;
                // The text before "/" is the address and the text after it is the mask.
                String[] ipPieces = ipAddress.split("/");
                if(ipPieces[0].equals("*"))
                {
                  policyAddr = null;
                }
                else{
                  policyAddr = InetAddress.getByName(ipPieces[0]);
                }
                // Without a mask, nHostBits stays 0.
                if(ipPieces.length == 2)
                {
                  String ipMaskStr = ipPieces[1];
                  if(ipMaskStr.indexOf(".") > 0)
                  {
                    // Count the leading one bits of a dotted netmask
                    InetAddress ipMask = InetAddress.getByName(ipMaskStr);
                    byte[] ipBytes = ipMask.getAddress();
                    for(int i = 0; i < ipBytes.length; i++)
                    {
                      byte b = ipBytes[i];
                      boolean fFoundBit = true;
                      for(int j = 0; j < 8; j++)
                      {
                        if((b & 0x80) != 0)
                        {
                          nHostBits++;
                          b <<= 1;
                        }
                        else{
                          fFoundBit = false;
                          break;
                        }
                      }
                      if(!fFoundBit)
                        break;
                    }
                  }
                  else{
                    nHostBits = Integer.parseInt(ipMaskStr);
                  }
                }
                eSFilter.addFilter(fIsReject,
                                   fIsLocal,
                                   policyAddr,
                                   nHostBits,
                                   port1,
                                   port2);
              }
            }
          }
          bReader.close();
        }
        catch(Exception e)
        {
          e.printStackTrace();
          // A failed download keeps the previous table rather than a partial one
          torPolicies = _TorPolicies;
          if(bReader != null)
            try{ bReader.close(); } catch(Exception ce) { }
        }
      }
      // A single reference assignment publishes the complete new table, or the unchanged one if
      // the download failed.
      _TorPolicies = torPolicies;
    }

    /**
     * Returns true when the socket has no remote address, when its address is not a listed router
     * after a possible refresh, or when that router's filter denies it.
     */
    public boolean deny(Socket socket){
      InetSocketAddress remoteSock =
        (InetSocketAddress)socket.getRemoteSocketAddress();
      boolean retVal = true;
      if(remoteSock != null)
      {
        InetAddress inetAddr = remoteSock.getAddress();
        EmeraldSocketFilter eSFilter =
           (EmeraldSocketFilter)_TorPolicies.get(inetAddr);
        if(eSFilter == null)
        {
          // A miss may mean that the table is out of date. The refresh does nothing inside the
          // update period, so repeated unknown addresses do not trigger repeated downloads.
          _RefreshTorPolicies();
          eSFilter = (EmeraldSocketFilter)_TorPolicies.get(inetAddr);
        }
        if(eSFilter != null)
          retVal = eSFilter.deny(socket);
      }
      return retVal;
    }

    public static void main(String[] argv) {
    }
}
