package com.lorsalix.util;

import java.util.Comparator;
import java.util.Date;

/**
 * Orders values of mixed types: null first, then numbers (numerically,
 * across Integer, Long, Double, ...), then Strings, then Dates, then other
 * objects. Other objects of one Comparable class compare by
 * <code>compareTo</code>; the rest by class name, then by
 * <code>toString()</code>.
 */
public class GeneralCompare implements Comparator {

    /** Constructs a comparator. */
    public GeneralCompare() {
    }

    /** Compares two values as the class comment describes. */
    public int compare(Object a, Object b) {
        int ra = Rank(a);
        int rb = Rank(b);
        if (ra != rb) {
            return (ra < rb) ? -1 : 1;
        }
        switch (ra) {
        case 0:
            return 0;
        case 1:
            return CompareNumbers((Number) a, (Number) b);
        case 2:
            return ((String) a).compareTo((String) b);
        case 3:
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        default:
            if ((a.getClass() == b.getClass()) && (a instanceof Comparable)) {
                return ((Comparable) a).compareTo(b);
            }
            int c = a.getClass().getName().compareTo(b.getClass().getName());
            return (c != 0) ? c : String.valueOf(a).compareTo(String.valueOf(b));
        }
    }

    /** 0 null, 1 number, 2 string, 3 date, 4 other. */
    private static int Rank(Object o) {
        if (o == null) {
            return 0;
        }
        if (o instanceof Number) {
            return 1;
        }
        if (o instanceof String) {
            return 2;
        }
        if (o instanceof Date) {
            return 3;
        }
        return 4;
    }

    /** Compares two numbers, as longs when both are integral, else as doubles. */
    static int CompareNumbers(Number a, Number b) {
        if (Integral(a) && Integral(b)) {
            return Long.compare(a.longValue(), b.longValue());
        }
        return Double.compare(a.doubleValue(), b.doubleValue());
    }

    private static boolean Integral(Number n) {
        return (n instanceof Long) || (n instanceof Integer) || (n instanceof Short) || (n instanceof Byte);
    }
}
