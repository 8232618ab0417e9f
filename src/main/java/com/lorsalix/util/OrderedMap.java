package com.lorsalix.util;

import java.util.LinkedHashMap;

/**
 * A map that keeps its entries in insertion order (keys, values and
 * entries iterate in the order first put). Null keys and values are allowed.
 */
public class OrderedMap extends LinkedHashMap {

    private static final long serialVersionUID = 1L;

    /** Constructs an empty map. */
    public OrderedMap() {
        super();
    }
}
