package com.lorsalix.emerald.message;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * An Emerald message: a message id (unsigned 32 bits, 1..0xFFFFFFFF), a sequence number
 * (0..65535), its fields, and local attributes that are not sent (e.g. "source", the
 * EmeraldMessageSource that received it). encoded holds the bytes the message was read from,
 * when the receiving interface keeps them.
 */
public class EmeraldMessage {

    /** Highest message id. */
    public static final long MaxMessageID = 0xFFFFFFFFL;
    /** Highest sequence number. */
    public static final int MaxSequenceNumber = 0xFFFF;

    /** Message id, 1..MaxMessageID. */
    public long messageID;
    /** Sequence number, 0..MaxSequenceNumber. */
    public int sequenceNumber;
    /** The fields, or null for none. */
    public EmeraldMessageField[] fields;
    /** The bytes this message was decoded from, or null. */
    public byte[] encoded;

    private Map attributes;

    private static final EmeraldMessageField[] NoFields = new EmeraldMessageField[0];

    public EmeraldMessage() {
    }

    /**
     * @param messageID the message id
     * @param fields the fields, or null
     */
    public EmeraldMessage(long messageID, EmeraldMessageField[] fields) {
        this.messageID = messageID;
        this.fields = fields;
    }

    /**
     * True for a message id in 1..0xFFFFFFFF.
     */
    public static boolean ValidMessageID(long id) {
        return (id >= 1) && (id <= MaxMessageID);
    }

    /**
     * Returns the number of fields.
     */
    public int numFields() {
        return (fields == null) ? 0 : fields.length;
    }

    /**
     * Returns a copy with copies of the fields (nested ones too), of encoded and of the attributes
     * map (its values are shared).
     */
    public EmeraldMessage deepCopy() {
        EmeraldMessage ret_val = new EmeraldMessage(messageID, EmeraldMessageField.CopyFields(fields));
        ret_val.sequenceNumber = sequenceNumber;
        ret_val.encoded = (encoded == null) ? null : encoded.clone();
        synchronized (this) {
            if (attributes != null) {
                ret_val.attributes = new HashMap(attributes);
            }
        }
        return ret_val;
    }

    /**
     * Returns the field named by path, or null. A name found among the top fields wins; else a
     * dotted path <code>outer.inner</code> goes into vector fields (type 12); else the unnamed
     * vector fields are searched.
     */
    public EmeraldMessageField findSubField(String path) {
        return FindField(fields, path);
    }

    private static EmeraldMessageField FindField(EmeraldMessageField[] list, String path) {
        if ((list == null) || (path == null)) {
            return null;
        }
        for (int i = 0; i < list.length; i++) {
            if ((list[i] != null) && path.equals(list[i].name)) {
                return list[i];
            }
        }
        int dot = path.indexOf('.');
        if (dot > 0) {
            String head = path.substring(0, dot);
            for (int i = 0; i < list.length; i++) {
                if ((list[i] != null) && head.equals(list[i].name)
                    && (list[i].value instanceof EmeraldMessageField[])) {
                    EmeraldMessageField found =
                        FindField((EmeraldMessageField[]) list[i].value, path.substring(dot + 1));
                    if (found != null) {
                        return found;
                    }
                }
            }
        }
        for (int i = 0; i < list.length; i++) {
            if ((list[i] != null) && (list[i].name == null)
                && (list[i].value instanceof EmeraldMessageField[])) {
                EmeraldMessageField found = FindField((EmeraldMessageField[]) list[i].value, path);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Returns an attribute, or null.
     */
    public synchronized Object getAttribute(String key) {
        return (attributes == null) ? null : attributes.get(key);
    }

    /**
     * Sets an attribute; a null value removes it. Attributes are local and not encoded.
     */
    public synchronized void setAttribute(String key, Object value) {
        if (value == null) {
            if (attributes != null) {
                attributes.remove(key);
            }
            return;
        }
        if (attributes == null) {
            attributes = new HashMap();
        }
        attributes.put(key, value);
    }

    /**
     * True for a message with the same id, sequence number and equal fields (no fields equals
     * an empty array; attributes and encoded are not compared).
     */
    public boolean equals(Object o) {
        if (!(o instanceof EmeraldMessage)) {
            return false;
        }
        EmeraldMessage other = (EmeraldMessage) o;
        return (messageID == other.messageID) && (sequenceNumber == other.sequenceNumber)
            && Arrays.equals((fields == null) ? NoFields : fields,
                             (other.fields == null) ? NoFields : other.fields);
    }

    public int hashCode() {
        return (int) messageID * 31 + sequenceNumber;
    }

    /**
     * E.g. <code>EmeraldMessage(id=0x10 seq=3 fields=4)</code>.
     */
    public String toString() {
        return "EmeraldMessage(id=0x" + Long.toHexString(messageID) + " seq=" + sequenceNumber
            + " fields=" + numFields() + ")";
    }
}
