/*
 * Instance-method counterpart of EMIntHash for IntHashAbstract subclasses. An EmeraldIPAddr is
 * hashed through its InetAddress, other values go to the inherited hashCode, and a null returns
 * oldHash unchanged.
 */
package com.lorsalix.emerald.util;

import com.lorsalix.emerald.message.EmeraldIPAddr;
import com.lorsalix.util.IntHashAbstract;

/**
  * The EMIntHashAbstract calculates integer hash codes from the objects in the
  * EmeraldMessageSet, handling EmeraldIPAddr values specially.
  */
public abstract class EMIntHashAbstract extends IntHashAbstract
{
   public static final String version_string =
      "$Id: EMIntHashAbstract.java,v 1.4 2007/02/08 22:10:46 devuser Exp $";

   protected EMIntHashAbstract()
   {
      super();
   }

   public int hashCode(int oldHash, EmeraldIPAddr address)
   {
      return address != null ? hashCode(oldHash,address.getInetAddress()) : oldHash;
   }

   /**
    * Overrides the two-argument form, so the EmeraldIPAddr case applies even when the caller's
    * static type is Object.
    */
   public int hashCode(int oldHash, Object object)
   {
      if (object != null)
         if (object instanceof EmeraldIPAddr)
            return hashCode(oldHash,(EmeraldIPAddr)object);
         else
            return super.hashCode(oldHash,object);
      return oldHash;
   }
}
