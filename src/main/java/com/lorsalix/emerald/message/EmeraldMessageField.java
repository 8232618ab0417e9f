package com.lorsalix.emerald.message;

import com.lorsalix.util.Utilities;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;

/**
 * One field of an EmeraldMessage: a name, a type (see EmeraldMessageFieldTypes), a value of the
 * type's class and a present flag. A field of type 12 (vector) holds nested fields, an
 * EmeraldMessageField[]. Fields order by name, then by value text (getValueString), nulls first.
 */
public class EmeraldMessageField implements Comparable, EmeraldMessageFieldTypes {

    /** Field name, or null. */
    public String name;
    /** Field type, one of EmeraldMessageFieldTypes. */
    public int fType;
    /** Value, of the class of the type, or null. */
    public Object value;
    /** True when the field carries a value in the message. */
    public boolean isPresent;

    public EmeraldMessageField() {
    }

    /**
     * An empty field, not present.
     */
    public EmeraldMessageField(String name, int fType) {
        this.name = name;
        this.fType = fType;
    }

    /**
     * Returns the name of a type, or "type-N" for an unknown one.
     */
    public static String TypeName(int type) {
        return ((type > 0) && (type < EMFT_Names.length)) ? EMFT_Names[type] : "type-" + type;
    }

    /**
     * Returns the type of a type name (see EMFT_Names), or -1 when unknown.
     */
    public static int TypeValue(String type_name) {
        for (int i = 1; i < EMFT_Names.length; i++) {
            if (EMFT_Names[i].equalsIgnoreCase(type_name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Sets the value, converted to the field's type, and marks the field present; null clears it.
     * Text is read as the value's text form (getValueString): decimal or 0x-hex integers, decimal
     * doubles, true/false, hex bytes, ISO 8601 UTC time stamps or ms, literal IP addresses.
     * Numbers convert to the number types when they fit, Dates and ms to time stamps.
     * @throws EmeraldException when the value does not fit the type; the field is unchanged
     */
    public void setValue(Object v) throws EmeraldException {
        if (v == null) {
            value = null;
            isPresent = false;
            return;
        }
        value = Coerce(fType, v);
        isPresent = true;
    }

    /**
     * Returns v converted to the class of the type.
     * @throws EmeraldException when it does not fit
     */
    public static Object Coerce(int type, Object v) throws EmeraldException {
        switch (type) {
        case EMFT_BYTE:
            return Byte.valueOf((byte) ToLong(v, Byte.MIN_VALUE, Byte.MAX_VALUE, type));
        case EMFT_SHORT:
            return Short.valueOf((short) ToLong(v, Short.MIN_VALUE, Short.MAX_VALUE, type));
        case EMFT_INT:
            return Integer.valueOf((int) ToLong(v, Integer.MIN_VALUE, Integer.MAX_VALUE, type));
        case EMFT_U32:
            return Long.valueOf(ToLong(v, 0, 0xFFFFFFFFL, type));
        case EMFT_INT64:
            return Long.valueOf(ToLong(v, Long.MIN_VALUE, Long.MAX_VALUE, type));
        case EMFT_DOUBLE:
            if (v instanceof Number) {
                return Double.valueOf(((Number) v).doubleValue());
            }
            if (v instanceof String) {
                try {
                    return Double.valueOf(((String) v).trim());
                } catch (NumberFormatException e) {
                    break;
                }
            }
            break;
        case EMFT_STRING:
            if ((v instanceof String) || (v instanceof Number) || (v instanceof Boolean)
                || (v instanceof Character)) {
                return v.toString();
            }
            break;
        case EMFT_BYTES:
            if (v instanceof byte[]) {
                return v;
            }
            if (v instanceof String) {
                return HexToBytes((String) v, type);
            }
            break;
        case EMFT_TIMESTAMP:
            if (v instanceof EmeraldTimeStamp) {
                return v;
            }
            if (v instanceof Date) {
                return new EmeraldTimeStamp(((Date) v).getTime());
            }
            if ((v instanceof String) && (((String) v).indexOf('-') > 0)) {
                return EmeraldTimeStamp.Parse((String) v);
            }
            return new EmeraldTimeStamp(ToLong(v, Long.MIN_VALUE, Long.MAX_VALUE, type));
        case EMFT_BOOLEAN:
            if (v instanceof Boolean) {
                return v;
            }
            if (v instanceof String) {
                try {
                    return Boolean.valueOf(Utilities.parseBoolean((String) v));
                } catch (IllegalArgumentException e) {
                    break;
                }
            }
            break;
        case EMFT_IPADDR:
            if (v instanceof InetAddress) {
                return v;
            }
            try {
                if ((v instanceof byte[]) && ((((byte[]) v).length == 4) || (((byte[]) v).length == 16))) {
                    return InetAddress.getByAddress((byte[]) v);
                }
                if (v instanceof String) {
                    String s = ((String) v).trim();
                    // Literal addresses only, so no name is looked up.
                    if (s.matches("\\d{1,3}(\\.\\d{1,3}){3}") || s.matches("[0-9a-fA-F:.]*:[0-9a-fA-F:.]*")) {
                        return InetAddress.getByName(s);
                    }
                }
            } catch (UnknownHostException e) {
                break;
            }
            break;
        case EMFT_VECTOR:
            if (v instanceof EmeraldMessageField[]) {
                return v;
            }
            break;
        default:
            throw new EmeraldException("Unknown field type " + type);
        }
        throw NoFit(v, type);
    }

    /** Returns v as a long in min..max: an integral Number, or decimal or 0x-hex text. */
    private static long ToLong(Object v, long min, long max, int type) throws EmeraldException {
        long ret_val;
        if ((v instanceof Long) || (v instanceof Integer) || (v instanceof Short) || (v instanceof Byte)) {
            ret_val = ((Number) v).longValue();
        } else if (v instanceof Number) {
            double d = ((Number) v).doubleValue();
            if ((d != Math.rint(d)) || (d < Long.MIN_VALUE) || (d >= Long.MAX_VALUE)) {
                throw NoFit(v, type);
            }
            ret_val = (long) d;
        } else if (v instanceof String) {
            String s = ((String) v).trim();
            boolean negative = s.startsWith("-");
            String digits = negative ? s.substring(1) : s;
            try {
                if (digits.startsWith("0x") || digits.startsWith("0X")) {
                    ret_val = Long.parseLong((negative ? "-" : "") + digits.substring(2), 16);
                } else {
                    ret_val = Long.parseLong(s);
                }
            } catch (NumberFormatException e) {
                throw NoFit(v, type);
            }
        } else {
            throw NoFit(v, type);
        }
        if ((ret_val < min) || (ret_val > max)) {
            throw new EmeraldException("Value " + Describe(v) + " is out of range " + min + ".." + max
                                       + " of field type " + TypeName(type));
        }
        return ret_val;
    }

    private static byte[] HexToBytes(String text, int type) throws EmeraldException {
        String s = text.trim();
        if (s.startsWith("0x") || s.startsWith("0X")) {
            s = s.substring(2);
        }
        if ((s.length() % 2) != 0) {
            throw new EmeraldException("Value " + Describe(text) + " is not hex text for field type "
                                       + TypeName(type));
        }
        byte[] ret_val = new byte[s.length() / 2];
        for (int i = 0; i < ret_val.length; i++) {
            int hi = Character.digit(s.charAt(2 * i), 16);
            int lo = Character.digit(s.charAt(2 * i + 1), 16);
            if ((hi < 0) || (lo < 0)) {
                throw new EmeraldException("Value " + Describe(text) + " is not hex text for field type "
                                           + TypeName(type));
            }
            ret_val[i] = (byte) ((hi << 4) | lo);
        }
        return ret_val;
    }

    /** Returns the error of a value that does not fit the type. */
    private static EmeraldException NoFit(Object v, int type) {
        return new EmeraldException("Value " + Describe(v) + " does not fit field type " + TypeName(type));
    }

    private static String Describe(Object v) {
        return "\"" + v + "\" (" + v.getClass().getName() + ")";
    }

    /**
     * Returns the value as text, or null when there is none: numbers in decimal, bytes in hex,
     * time stamps in ISO 8601 UTC, addresses as literals, vectors as <code>[field, ...]</code>.
     */
    public String getValueString() {
        if (value == null) {
            return null;
        }
        if (value instanceof byte[]) {
            byte[] b = (byte[]) value;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < b.length; i++) {
                sb.append(Character.forDigit((b[i] >> 4) & 0xF, 16)).append(Character.forDigit(b[i] & 0xF, 16));
            }
            return sb.toString();
        }
        if (value instanceof InetAddress) {
            return ((InetAddress) value).getHostAddress();
        }
        if (value instanceof EmeraldMessageField[]) {
            EmeraldMessageField[] f = (EmeraldMessageField[]) value;
            StringBuilder sb = new StringBuilder("[");
            for (int i = 0; i < f.length; i++) {
                sb.append((i > 0) ? ", " : "").append(f[i]);
            }
            return sb.append("]").toString();
        }
        return value.toString();
    }

    /**
     * Returns the number of nested fields of a vector field (type 12); 0 for another type or no value.
     */
    public int getFieldVectorLen() {
        return (value instanceof EmeraldMessageField[]) ? ((EmeraldMessageField[]) value).length : 0;
    }

    /**
     * Returns nested field i of a vector field (type 12).
     * @throws IndexOutOfBoundsException when there is no such field
     */
    public Object getMessageFieldElement(int i) {
        if (i < 0 || i >= getFieldVectorLen()) {
            throw new IndexOutOfBoundsException("No element " + i + " in field " + this);
        }
        return ((EmeraldMessageField[]) value)[i];
    }

    /**
     * Returns a copy; nested fields and byte arrays are copied too.
     */
    public EmeraldMessageField copy() {
        EmeraldMessageField ret_val = new EmeraldMessageField(name, fType);
        ret_val.isPresent = isPresent;
        ret_val.value = value;
        if (value instanceof byte[]) {
            ret_val.value = ((byte[]) value).clone();
        } else if (value instanceof EmeraldMessageField[]) {
            ret_val.value = CopyFields((EmeraldMessageField[]) value);
        }
        return ret_val;
    }

    /**
     * Returns a deep copy of a field array (null gives null).
     */
    public static EmeraldMessageField[] CopyFields(EmeraldMessageField[] fields) {
        if (fields == null) {
            return null;
        }
        EmeraldMessageField[] ret_val = new EmeraldMessageField[fields.length];
        for (int i = 0; i < fields.length; i++) {
            ret_val[i] = (fields[i] == null) ? null : fields[i].copy();
        }
        return ret_val;
    }

    /**
     * Compares by name, then by value text; nulls first.
     */
    public int compareTo(Object o) {
        EmeraldMessageField other = (EmeraldMessageField) o;
        int ret_val = CompareStrings(name, other.name);
        if (ret_val == 0) {
            ret_val = CompareStrings(getValueString(), other.getValueString());
        }
        return ret_val;
    }

    private static int CompareStrings(String a, String b) {
        if (a == null) {
            return (b == null) ? 0 : -1;
        }
        return (b == null) ? 1 : a.compareTo(b);
    }

    /**
     * True for a field with the same name, type, present flag and value text.
     */
    public boolean equals(Object o) {
        if (!(o instanceof EmeraldMessageField)) {
            return false;
        }
        EmeraldMessageField other = (EmeraldMessageField) o;
        return (compareTo(other) == 0) && (fType == other.fType) && (isPresent == other.isPresent);
    }

    public int hashCode() {
        String v = getValueString();
        return ((name == null) ? 0 : name.hashCode()) * 31 + ((v == null) ? 0 : v.hashCode());
    }

    /**
     * E.g. <code>count(int)=5</code>, <code>count(int) absent</code>, <code>list(vector)[3]</code>.
     */
    public String toString() {
        String ret_val = name + "(" + TypeName(fType) + ")";
        if (fType == EMFT_VECTOR) {
            return ret_val + "[" + getFieldVectorLen() + "]" + (isPresent ? "" : " absent");
        }
        if (!isPresent) {
            return ret_val + " absent";
        }
        return ret_val + "=" + getValueString();
    }
}
