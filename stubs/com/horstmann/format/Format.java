// Stand-in for the com.horstmann.format.Format class (printf-style formatting of one value).
// It hands the format and the value on to java.util.Formatter.
package com.horstmann.format;

import java.util.Formatter;

/**
 * A printf-style format for one value, such as <code>"%08.3f"</code> or <code>"[%-10s]"</code>,
 * in the syntax of java.util.Formatter.
 */
public class Format {

    private final String spec;

    /**
     * @throws IllegalArgumentException when the format is not valid or takes more than one value
     */
    public Format(String spec) {
        new Formatter().format(spec, (Object) null);
        this.spec = spec;
    }

    /** @throws IllegalArgumentException when the conversion does not fit an int */
    public String format(int value) {
        return apply(Integer.valueOf(value));
    }

    /** @throws IllegalArgumentException when the conversion does not fit a long */
    public String format(long value) {
        return apply(Long.valueOf(value));
    }

    /** @throws IllegalArgumentException when the conversion does not fit a double */
    public String format(double value) {
        return apply(Double.valueOf(value));
    }

    /** @throws IllegalArgumentException when the conversion does not fit a char */
    public String format(char value) {
        return apply(Character.valueOf(value));
    }

    /** @throws IllegalArgumentException when the conversion does not fit a String */
    public String format(String value) {
        return apply(value);
    }

    private String apply(Object value) {
        return new Formatter().format(spec, value).toString();
    }
}
