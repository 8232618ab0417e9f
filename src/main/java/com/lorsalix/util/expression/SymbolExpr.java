package com.lorsalix.util.expression;

/**
 * A symbol's value: a number and a text. For a status symbol, rLong is 0 on success and an error
 * code otherwise, with the error text in rString.
 */
public class SymbolExpr {

    /** The number value. */
    public long rLong;

    /** The text value, null when none. */
    public String rString;
}
