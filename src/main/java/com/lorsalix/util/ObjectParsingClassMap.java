package com.lorsalix.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Alias to class lookup for the spec text read by {@link ObjectParser} and
 * {@link ObjectParsing}: in <code>Alias(key=value ...)</code> the alias names the class to build. An
 * alias not held here is looked up in the parent map.
 */
public class ObjectParsingClassMap {

    /** Map consulted for aliases not held here, or null. */
    protected ObjectParsingClassMap parent;

    /** Alias to Class, or to a class name loaded on first lookup. */
    private final Map aliases = new HashMap();

    /**
     * Constructs an empty map.
     *
     * @param parent map consulted for aliases not held here, or null
     */
    public ObjectParsingClassMap(ObjectParsingClassMap parent) {
        this.parent = parent;
    }

    /** Adds (or replaces) an alias for a class. */
    @SuppressWarnings("unchecked")
    public synchronized void addAlias(String alias, Class cls) {
        aliases.put(alias, cls);
    }

    /** Adds (or replaces) an alias for a class named in full; the class is loaded on first lookup. */
    @SuppressWarnings("unchecked")
    public synchronized void addAlias(String alias, String className) {
        aliases.put(alias, className);
    }

    /**
     * Returns the class of an alias, from this map or its parents; null when none holds it.
     *
     * @throws IllegalArgumentException when the alias names a class that cannot be loaded
     */
    @SuppressWarnings("unchecked")
    public Class lookup(String alias) {
        Object value;
        synchronized (this) {
            value = aliases.get(alias);
            if (value instanceof String) {
                try {
                    value = Class.forName((String) value);
                }
                catch (ClassNotFoundException e) {
                    throw new IllegalArgumentException("Alias " + alias + " names an unknown class: " + value);
                }
                aliases.put(alias, value);
            }
        }
        if (value != null) {
            return (Class) value;
        }
        return (parent == null) ? null : parent.lookup(alias);
    }
}
