/*
 * Turns EMERALD messages into encoded byte blobs, using an encoder chosen by codec_name. The
 * constructor looks the encoder up once; if that lookup throws, encoder stays null and isGood
 * reports the module unusable. process reuses bytes already kept in message.encoded, such as those
 * saved when an input interface has keep_buffer set. Otherwise it stamps a sequence number on the
 * message and encodes it.
 */
package com.lorsalix.mps.net;

import com.lorsalix.emerald.message.EmeraldCodecs;
import com.lorsalix.emerald.message.EmeraldEncoder;
import com.lorsalix.emerald.message.EmeraldMessage;
import com.lorsalix.emerald.message.EmeraldMessageFieldTypes;
import com.lorsalix.mps.MPSModule;

import java.util.Hashtable;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * Turns each EMERALD message into a new map holding the message under message_key and its encoded
 * bytes under blob_key (absent when the encoding fails).
 */
public class EmeraldToBlob extends MPSModule
                           implements EmeraldMessageFieldTypes
{
   public static final String version_string =
      "$Id: EmeraldToBlob.java,v 1.6 2007/02/08 22:10:47 asmith Exp $";

   public static final String message_key_XMLTag = "MessageKey";
   public static final String message_key_text =
      "The key name for the EMERALD message.  Optional";
   public static final String message_key_default = "message";

   public static final String blob_key_XMLTag = "BlobKey";
   public static final String blob_key_text =
      "The key name for the EMERALD blob.  Optional";
   public static final String blob_key_default = "blob";

   public static final String codec_name_XMLTag = "CodecName";
   public static final String codec_name_text =
      "The name of the EMERALD blob encoder.  Optional";
   public static final String codec_name_default = "eTCF_EmeraldBig";

   public String message_key = message_key_default;
   public String blob_key = blob_key_default;
   public String codec_name = codec_name_default;

   protected EmeraldEncoder encoder;
   /**
    * Next sequence number to stamp; only messages that need encoding consume one.
    */
   protected int sequenceNumber = 0;

   protected EmeraldToBlob() { encoder = null; }

   public EmeraldToBlob(Node init_node) {
      this();
      processInitNode(init_node);
      try { encoder = EmeraldCodecs.GetEncoder(codec_name); }
      catch (Throwable t) { encoder = null; }
   }

   public synchronized boolean isGood() {
      return (super.isGood() && (encoder != null));
   }

   public synchronized Object process(EmeraldMessage message) {
      Map map = new Hashtable();
      byte[] blob = message.encoded;
      // Encode only when no encoded form was kept from input.
      if (blob == null) {
         // The caller's message object is modified in place. When the counter hands out 65535, it
         // becomes 65536 and is reset, so the next message gets 0.
         message.sequenceNumber = sequenceNumber++;
         // Sequence numbers wrap after 65535.
         if (sequenceNumber > EmeraldMessage.MaxSequenceNumber) sequenceNumber = 0;
         // An encoding failure is logged, and the message is still returned in the map.
         try { blob = encoder.encodeMessage(message); }
         catch (Throwable t) {
            logError("Attempting to encode message: " + message);
            logError(t);
            blob = null;
         }
      }
      map.put(message_key, message);
      // A Hashtable holds no null, so a failed encoding leaves blob_key out.
      if (blob != null) map.put(blob_key, blob);
      return (map);
   }
}
