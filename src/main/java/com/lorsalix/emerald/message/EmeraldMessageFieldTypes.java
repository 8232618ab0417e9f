package com.lorsalix.emerald.message;

/**
 * Types of EmeraldMessageField (its fType), with the Java class of the field's value:
 * <pre>
 *  1 EMFT_BYTE       Byte     signed 8 bits
 *  2 EMFT_SHORT      Short    signed 16 bits
 *  3 EMFT_INT        Integer  signed 32 bits
 *  4 EMFT_U32        Long     unsigned 32 bits, 0..4294967295
 *  5 EMFT_INT64      Long     signed 64 bits
 *  6 EMFT_DOUBLE     Double   64-bit IEEE 754
 *  7 EMFT_STRING     String   UTF-8 on the wire
 *  8 EMFT_BYTES      byte[]   written as hex text
 *  9 EMFT_TIMESTAMP  EmeraldTimeStamp
 * 10 EMFT_BOOLEAN    Boolean
 * 11 EMFT_IPADDR     java.net.InetAddress (IPv4 or IPv6)
 * 12 EMFT_VECTOR     EmeraldMessageField[], nested fields
 * </pre>
 * EMFT_Names gives the type names used in specifications, indexed by type.
 */
public interface EmeraldMessageFieldTypes {

    int EMFT_BYTE = 1;
    int EMFT_SHORT = 2;
    int EMFT_INT = 3;
    int EMFT_U32 = 4;
    int EMFT_INT64 = 5;
    int EMFT_DOUBLE = 6;
    int EMFT_STRING = 7;
    int EMFT_BYTES = 8;
    int EMFT_TIMESTAMP = 9;
    int EMFT_BOOLEAN = 10;
    int EMFT_IPADDR = 11;
    int EMFT_VECTOR = 12;

    /** Type names, index = type; index 0 is no type. */
    String[] EMFT_Names = {
        null, "byte", "short", "int", "u32", "int64", "double",
        "string", "bytes", "timestamp", "boolean", "ipaddr", "vector"
    };
}
