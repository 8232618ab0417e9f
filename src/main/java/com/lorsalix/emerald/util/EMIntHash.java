/*
 * Extends IntHash's static hash combining so that an EmeraldIPAddr adds the hash of its
 * InetAddress instead of the hash of the wrapper. A null value returns the running hash unchanged.
 */
package com.lorsalix.emerald.util;

import com.lorsalix.emerald.message.EmeraldIPAddr;
import com.lorsalix.util.IntHash;

/**
  * The EMIntHash calculates integer hash codes from the objects in the
  * EmeraldMessageSet, handling EmeraldIPAddr values specially.
  */
public class EMIntHash extends IntHash
{
   public static final String version_string =
      "$Id: EMIntHash.java,v 1.3 2007/02/08 22:10:46 devuser Exp $";
   
   protected EMIntHash()
   {
      super();
   }

   public static int HashCode(int oldHash, EmeraldIPAddr address)
   {
      return address != null ? HashCode(oldHash,address.getInetAddress()) : oldHash;
   }

   /**
    * Dispatches on the runtime type, so an EmeraldIPAddr held as an Object still takes the
    * InetAddress path.
    */
   public static int HashCode(int oldHash, Object object)
   {
      if (object != null)
         if (object instanceof EmeraldIPAddr)
            return HashCode(oldHash,(EmeraldIPAddr)object);
         else
            return IntHash.HashCode(oldHash,object);
      return oldHash;
   }
}
