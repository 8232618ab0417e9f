package com.lorsalix.emerald.util;

import com.lorsalix.emerald.message.EmeraldIPAddr;
import com.lorsalix.util.ByteConverter;

/**
  * The EMByteConverter provides an extended message content conversion
  * to a byte array. While the base ByteConverter can handle all of the fields
  * in the EmeraldMessageSet, there are a few fields that require special
  * handling. This class handles the special cases.
  */
public class EMByteConverter extends ByteConverter
{
   public static final String version_string =
      "$Id: EMByteConverter.java,v 1.3 2007/02/08 22:10:46 devuser Exp $";

   protected EMByteConverter()
   {
      super();
   }

   /**
    * A null address goes to _nullRef rather than being dereferenced.
    */
   public void convert(EmeraldIPAddr address)
   {
      if (address != null)
         convert(address.getInetAddress());
      else
         _nullRef();
   }

   /**
    * Routes EmeraldIPAddr to the overload above, which converts its InetAddress. Other non-null
    * objects go to the base class, and null goes to _nullRef.
    */
   public void convert(Object object)
   {
      if (object != null)
         if (object instanceof EmeraldIPAddr)
            convert((EmeraldIPAddr)object);
         else
            super.convert(object);
      else
         _nullRef();
   }
}
