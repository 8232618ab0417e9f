package com.lorsalix.util;

import java.lang.reflect.Array;
import java.lang.reflect.Method;

/**
 * A stable hash: the same inputs give the same value in every run. Values
 * are chained as <code>31 * hash + x</code>, so
 * <code>HashCode(0, s)</code> equals <code>s.hashCode()</code> for a String.
 */
public class IntHash {

    /** Constructs an instance (the hash itself is static). */
    public IntHash() {
    }

    /**
     * Adds an object to a running hash. A String adds its chars; an array
     * adds its elements in order; a Character, Number, Boolean or other
     * object whose class overrides <code>hashCode</code> adds that value;
     * an enum its name; any other object its <code>toString()</code> when
     * overridden, else its class name.
     *
     * @param oldHash the hash so far (0 to start)
     * @param obj     the object to add; null adds 0
     * @return the new hash
     */
    public static int HashCode(int oldHash, Object obj) {
        if (obj == null) {
            return 31 * oldHash;
        }
        if (obj instanceof CharSequence) {
            return AddChars(oldHash, (CharSequence) obj);
        }
        if (obj instanceof Enum) {
            return AddChars(oldHash, ((Enum) obj).name());
        }
        Class c = obj.getClass();
        if (c.isArray()) {
            int h = oldHash;
            for (int i = 0; i < Array.getLength(obj); ++i) {
                h = HashCode(h, Array.get(obj, i));
            }
            return h;
        }
        if (Declares(c, "hashCode")) {
            return 31 * oldHash + obj.hashCode();
        }
        if (Declares(c, "toString")) {
            return AddChars(oldHash, obj.toString());
        }
        return AddChars(oldHash, c.getName());
    }

    private static int AddChars(int h, CharSequence s) {
        for (int i = 0; i < s.length(); ++i) {
            h = 31 * h + s.charAt(i);
        }
        return h;
    }

    /** True when the class overrides the no-argument method of Object. */
    private static boolean Declares(Class c, String name) {
        try {
            Method m = c.getMethod(name);
            return m.getDeclaringClass() != Object.class;
        }
        catch (NoSuchMethodException e) {
            return false;
        }
    }
}
