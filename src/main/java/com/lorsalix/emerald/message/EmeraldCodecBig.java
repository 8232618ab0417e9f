/*
 * Converts EmeraldMessages to and from the framed big-endian layout described below. encodeMessage
 * checks the id and sequence number, writes the body into a buffer through writeFields and
 * writeValue, which call each other once per level of vector nesting, and then puts the magic and
 * the body length in front of it. decode reads the 8-byte header, checks the magic and the length,
 * and reads the whole body before parsing it with readFields and readValue. It rejects bodies that
 * have bytes left over after the fields. The codec holds only static constants, so one instance
 * can serve many threads.
 */
package com.lorsalix.emerald.message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/**
 * The "eTCF_EmeraldBig" codec: big-endian and self-delimiting. A message is
 * <pre>
 * header: magic "eTCF" (4 bytes), length of the body (u32)
 * body:   message id (u32), sequence number (u16), field count (u16), the fields
 * field:  name length (u16, 0xFFFF = no name), name (UTF-8), type (u8),
 *         flags (u8: 1 = present, 2 = a value follows), value
 * value:  byte i8 | short i16 | int i32 | u32 u32 | int64 i64 | double IEEE 754 64 bits |
 *         string u32 length + UTF-8 | bytes u32 length + bytes | timestamp i64 ms since 1970 UTC |
 *         boolean u8 0/1 | ipaddr u8 length (4 or 16) + address | vector u16 count + fields
 * </pre>
 * A body is at most MaxLength bytes and vectors nest at most MaxDepth deep.
 */
public class EmeraldCodecBig implements EmeraldEncoder, EmeraldMessageFieldTypes {

    /** Name of this codec. */
    public static final String Name = "eTCF_EmeraldBig";
    /** First bytes of every message. */
    public static final byte[] Magic = {'e', 'T', 'C', 'F'};
    /** Largest body, in bytes. */
    public static final int MaxLength = 16 * 1024 * 1024;
    /** Deepest nesting of vector fields. */
    public static final int MaxDepth = 100;

    /**
     * Bits of a field's flags byte, and independent of each other: a present field may carry no
     * value, and an absent one may carry a value.
     */
    private static final int FlagPresent = 1;
    private static final int FlagValue = 2;

    /**
     * The body is built in its own buffer first, because the header must carry the body's length.
     */
    public byte[] encodeMessage(EmeraldMessage message) throws EmeraldException {
        if (!EmeraldMessage.ValidMessageID(message.messageID)) {
            throw new EmeraldException("Invalid message id " + message.messageID + " in " + message);
        }
        if ((message.sequenceNumber < 0) || (message.sequenceNumber > EmeraldMessage.MaxSequenceNumber)) {
            throw new EmeraldException("Invalid sequence number " + message.sequenceNumber + " in " + message);
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        try {
            // The cast keeps the low 32 bits, so id 0xFFFFFFFF becomes int -1 and is written as FF
            // FF FF FF; decode masks it back to unsigned.
            out.writeInt((int) message.messageID);
            // writeShort keeps the low 16 bits; the range check above ensures 0..65535 round-trips
            // unchanged.
            out.writeShort(message.sequenceNumber);
            // A null field array is written as a count of 0, so it decodes as an empty array,
            // which EmeraldMessage.equals treats as equal.
            writeFields(out, (message.fields == null) ? new EmeraldMessageField[0] : message.fields, 0);
            out.flush();
        } catch (IOException e) {
            throw new EmeraldException("Encoding " + message + " failed: " + e);
        }
        // The limit can only be checked once the body is complete; decode refuses the same bound,
        // so anything encoded here can be read back.
        if (body.size() > MaxLength) {
            throw new EmeraldException("Encoded " + message + " is longer than " + MaxLength + " bytes");
        }
        ByteArrayOutputStream ret_val = new ByteArrayOutputStream(body.size() + 8);
        ret_val.write(Magic, 0, Magic.length);
        int n = body.size();
        // Big-endian u32; write(int) keeps only the low 8 bits of each shift, e.g. n = 0x012345
        // gives 00 01 23 45.
        ret_val.write(n >>> 24);
        ret_val.write(n >>> 16);
        ret_val.write(n >>> 8);
        ret_val.write(n);
        ret_val.write(body.toByteArray(), 0, n);
        return ret_val.toByteArray();
    }

    /**
     * depth is 0 for the message's own fields and rises by one per enclosing vector, so depths
     * 0..MaxDepth are allowed.
     */
    private void writeFields(DataOutputStream out, EmeraldMessageField[] fields, int depth)
        throws IOException, EmeraldException
    {
        // The count is written as a u16, so it cannot exceed 65535.
        if (fields.length > 0xFFFF) {
            throw new EmeraldException("More than 65535 fields: " + fields.length);
        }
        if (depth > MaxDepth) {
            throw new EmeraldException("Vector fields nested deeper than " + MaxDepth);
        }
        out.writeShort(fields.length);
        for (int i = 0; i < fields.length; i++) {
            EmeraldMessageField f = fields[i];
            if (f == null) {
                throw new EmeraldException("Null field at index " + i);
            }
            if (f.name == null) {
                out.writeShort(0xFFFF);
            } else {
                byte[] name = f.name.getBytes(StandardCharsets.UTF_8);
                // 0xFFFF is the marker for a missing name, so a name of exactly 65535 bytes is
                // refused as well.
                if (name.length >= 0xFFFF) {
                    throw new EmeraldException("Field name too long: " + f.name);
                }
                out.writeShort(name.length);
                out.write(name);
            }
            // Every type from EMFT_BYTE to EMFT_VECTOR passes; writeValue handles each type not
            // listed in its switch as a vector.
            if ((f.fType < EMFT_BYTE) || (f.fType > EMFT_VECTOR)) {
                throw new EmeraldException("Unknown type of field " + f);
            }
            out.writeByte(f.fType);
            // E.g. a present field with a value gets 3, a value without presence gets 2, and an
            // absent field without a value gets 0.
            out.writeByte((f.isPresent ? FlagPresent : 0) | ((f.value != null) ? FlagValue : 0));
            if (f.value != null) {
                // writeValue casts to exact classes per type, so the value goes through
                // EmeraldMessageField.Coerce first.
                writeValue(out, f.fType, EmeraldMessageField.Coerce(f.fType, f.value), depth);
            }
        }
    }

    private void writeValue(DataOutputStream out, int type, Object v, int depth)
        throws IOException, EmeraldException
    {
        switch (type) {
        case EMFT_BYTE:
            out.writeByte(((Byte) v).byteValue());
            break;
        case EMFT_SHORT:
            out.writeShort(((Short) v).shortValue());
            break;
        case EMFT_INT:
            out.writeInt(((Integer) v).intValue());
            break;
        case EMFT_U32:
            // Only the low 32 bits are written, e.g. 4294967295L is written as FF FF FF FF.
            out.writeInt((int) ((Long) v).longValue());
            break;
        case EMFT_INT64:
            out.writeLong(((Long) v).longValue());
            break;
        case EMFT_DOUBLE:
            out.writeDouble(((Double) v).doubleValue());
            break;
        case EMFT_STRING:
            writeBytes(out, ((String) v).getBytes(StandardCharsets.UTF_8));
            break;
        case EMFT_BYTES:
            writeBytes(out, (byte[]) v);
            break;
        case EMFT_TIMESTAMP:
            out.writeLong(((EmeraldTimeStamp) v).getTime());
            break;
        case EMFT_BOOLEAN:
            out.writeByte(((Boolean) v).booleanValue() ? 1 : 0);
            break;
        case EMFT_IPADDR:
            // getAddress gives 4 bytes for IPv4 and 16 for IPv6, matching the lengths decode
            // accepts.
            byte[] addr = ((InetAddress) v).getAddress();
            out.writeByte(addr.length);
            out.write(addr);
            break;
        default:
            // The vector case: nested fields, one level deeper.
            writeFields(out, (EmeraldMessageField[]) v, depth + 1);
            break;
        }
    }

    /**
     * The length is a u32 prefix, followed by the raw bytes.
     */
    private static void writeBytes(DataOutputStream out, byte[] b) throws IOException {
        out.writeInt(b.length);
        out.write(b);
    }

    public EmeraldMessage decode(InputStream in) throws EmeraldException, IOException {
        byte[] header = new byte[8];
        // Reading one byte first separates a clean end of the stream (null) from a stream that
        // stops inside a header, which readFully reports as an error.
        int first = in.read();
        if (first < 0) {
            return null;
        }
        header[0] = (byte) first;
        readFully(in, header, 1, header.length - 1);
        for (int i = 0; i < Magic.length; i++) {
            if (header[i] != Magic[i]) {
                throw new EmeraldException("Not an " + Name + " message: bad magic bytes");
            }
        }
        // Byte 4 is widened with 0xFFL so a high bit gives a large positive length instead of
        // sign-extending; e.g. 0x80 there yields 2147483648, which is rejected just below.
        long length = ((header[4] & 0xFFL) << 24) | ((header[5] & 0xFF) << 16)
            | ((header[6] & 0xFF) << 8) | (header[7] & 0xFF);
        if (length > MaxLength) {
            throw new EmeraldException("Message body of " + length + " bytes is longer than " + MaxLength);
        }
        // The whole body is read before parsing, so a malformed body never consumes bytes that
        // belong to the next message on the stream.
        byte[] body = new byte[(int) length];
        readFully(in, body, 0, body.length);

        ByteArrayInputStream bytes = new ByteArrayInputStream(body);
        DataInputStream data = new DataInputStream(bytes);
        EmeraldMessage ret_val = new EmeraldMessage();
        try {
            // The mask restores the unsigned id that encodeMessage wrote as an int.
            ret_val.messageID = data.readInt() & 0xFFFFFFFFL;
            ret_val.sequenceNumber = data.readUnsignedShort();
            ret_val.fields = readFields(data, 0);
        } catch (EOFException e) {
            throw new EmeraldException("Message body shorter than its fields");
        }
        // For a ByteArrayInputStream, available() is exactly the number of unread bytes.
        if (bytes.available() > 0) {
            throw new EmeraldException("Message body longer than its fields by " + bytes.available() + " bytes");
        }
        if (!EmeraldMessage.ValidMessageID(ret_val.messageID)) {
            throw new EmeraldException("Invalid message id " + ret_val.messageID);
        }
        // encoded keeps the header and body exactly as they were read.
        byte[] all = new byte[header.length + body.length];
        System.arraycopy(header, 0, all, 0, header.length);
        System.arraycopy(body, 0, all, header.length, body.length);
        ret_val.encoded = all;
        return ret_val;
    }

    /**
     * read may return fewer bytes than asked for, so the loop continues until len bytes have
     * arrived or the stream ends.
     */
    private static void readFully(InputStream in, byte[] b, int off, int len)
        throws EmeraldException, IOException
    {
        while (len > 0) {
            int n = in.read(b, off, len);
            if (n < 0) {
                throw new EmeraldException("Stream ended inside an " + Name + " message");
            }
            off += n;
            len -= n;
        }
    }

    private EmeraldMessageField[] readFields(DataInputStream in, int depth) throws IOException, EmeraldException {
        if (depth > MaxDepth) {
            throw new EmeraldException("Vector fields nested deeper than " + MaxDepth);
        }
        // The u16 count caps the array at 65535 entries; if the count is too high, the field reads
        // run out of body and end in EOFException.
        EmeraldMessageField[] ret_val = new EmeraldMessageField[in.readUnsignedShort()];
        for (int i = 0; i < ret_val.length; i++) {
            EmeraldMessageField f = new EmeraldMessageField();
            int name_len = in.readUnsignedShort();
            // A length of 0xFFFF means no name follows, and the field's name stays null.
            if (name_len != 0xFFFF) {
                byte[] name = new byte[name_len];
                in.readFully(name);
                f.name = new String(name, StandardCharsets.UTF_8);
            }
            f.fType = in.readUnsignedByte();
            if ((f.fType < EMFT_BYTE) || (f.fType > EMFT_VECTOR)) {
                throw new EmeraldException("Unknown field type " + f.fType + " of field " + f.name);
            }
            int flags = in.readUnsignedByte();
            // Only the two known flag bits may be set; any other bit makes the message invalid.
            if ((flags & ~(FlagPresent | FlagValue)) != 0) {
                throw new EmeraldException("Bad flags " + flags + " of field " + f.name);
            }
            f.isPresent = ((flags & FlagPresent) != 0);
            if ((flags & FlagValue) != 0) {
                f.value = readValue(in, f.fType, depth);
            }
            ret_val[i] = f;
        }
        return ret_val;
    }

    private Object readValue(DataInputStream in, int type, int depth) throws IOException, EmeraldException {
        switch (type) {
        case EMFT_BYTE:
            return Byte.valueOf(in.readByte());
        case EMFT_SHORT:
            return Short.valueOf(in.readShort());
        case EMFT_INT:
            return Integer.valueOf(in.readInt());
        case EMFT_U32:
            // The mask gives 0..4294967295 in a Long, the counterpart of the truncation in
            // writeValue.
            return Long.valueOf(in.readInt() & 0xFFFFFFFFL);
        case EMFT_INT64:
            return Long.valueOf(in.readLong());
        case EMFT_DOUBLE:
            return Double.valueOf(in.readDouble());
        case EMFT_STRING:
            return new String(readBytes(in), StandardCharsets.UTF_8);
        case EMFT_BYTES:
            return readBytes(in);
        case EMFT_TIMESTAMP:
            return new EmeraldTimeStamp(in.readLong());
        case EMFT_BOOLEAN:
            int b = in.readUnsignedByte();
            // Only 0 and 1 are valid boolean bytes.
            if (b > 1) {
                throw new EmeraldException("Bad boolean value " + b);
            }
            return Boolean.valueOf(b == 1);
        case EMFT_IPADDR:
            int n = in.readUnsignedByte();
            if ((n != 4) && (n != 16)) {
                throw new EmeraldException("Bad IP address length " + n);
            }
            byte[] addr = new byte[n];
            in.readFully(addr);
            // For a raw address, getByAddress performs no name lookup.
            return InetAddress.getByAddress(addr);
        default:
            // Any remaining type in range is a vector; its nested fields are parsed one level
            // deeper.
            return readFields(in, depth + 1);
        }
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        int n = in.readInt();
        // The length is checked against the unread body before allocating, so a prefix such as
        // 0x7FFFFFFF fails at once instead of allocating 2 GB; decode turns the EOFException into
        // an EmeraldException.
        if ((n < 0) || (n > in.available())) {
            throw new EOFException();
        }
        byte[] ret_val = new byte[n];
        in.readFully(ret_val);
        return ret_val;
    }
}
