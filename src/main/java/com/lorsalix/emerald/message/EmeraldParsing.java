package com.lorsalix.emerald.message;

import com.lorsalix.util.Logger;
import com.lorsalix.util.ObjectParser;
import com.lorsalix.util.ObjectParsingClassMap;
import com.lorsalix.util.Utilities;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A parsed parameter set <code>Alias(key=value key=value ...)</code>, e.g. a transport spec
 * <code>Anon(host=example.org port=9000 codec=eTCF_EmeraldBig)</code>. The syntax is the one of
 * com.lorsalix.util.ObjectParser: space-separated key=value pairs; a value is a word, a quoted
 * string <code>"a b"</code> (backslash escapes the next character), a list <code>[v1 v2]</code>
 * (a java.util.List) or a nested <code>Alias(...)</code>, kept as an EmeraldParsing. A bare
 * <code>Alias</code> has no parameters.
 * <p>
 * The alias names a class through MyClassAliasList() (AddClassNameAlias), else it is a full class
 * name; newInstance() builds it with its public (EmeraldParsing) constructor. The constructor
 * consumes the keys it knows with pull, pullString and pullInt; keys() and remaining() give the
 * keys left, in text order, e.g. for EmeraldTransport.set_params, and log_unrecognized reports them.
 */
public class EmeraldParsing {

    private static ObjectParsingClassMap ClassAliases = null;

    /** The alias (class name) of the set. */
    protected String alias;
    /** Keys not yet pulled, in text order. */
    protected Map params;

    /**
     * A parameter set.
     * @param alias the class alias
     * @param params the key=value pairs, or null for none (kept, not copied)
     */
    public EmeraldParsing(String alias, Map params) {
        this.alias = alias;
        this.params = (params == null) ? new LinkedHashMap() : params;
    }

    /**
     * Returns the shared alias map of the Emerald classes.
     */
    public static synchronized ObjectParsingClassMap MyClassAliasList() {
        if (ClassAliases == null) {
            ClassAliases = new ObjectParsingClassMap(null);
        }
        return ClassAliases;
    }

    /**
     * Adds (or replaces) a class alias of MyClassAliasList().
     */
    public static void AddClassNameAlias(String alias, Class cls) {
        MyClassAliasList().addAlias(alias, cls);
    }

    /**
     * Parses <code>Alias(key=value ...)</code> or a bare <code>Alias</code>.
     * @throws EmeraldException on bad text
     */
    public static EmeraldParsing parse(String text) throws EmeraldException {
        if (text == null) {
            throw new EmeraldException("No parameter text");
        }
        try {
            return (EmeraldParsing) new SpecParser().objectFromString(text);
        } catch (IllegalArgumentException e) {
            throw new EmeraldException(e.getMessage());
        }
    }

    /**
     * Returns the alias.
     */
    public String get_alias() {
        return alias;
    }

    /**
     * Returns the class the alias names: an alias of MyClassAliasList(), else a full class name.
     * @throws EmeraldException when there is none
     */
    public Class get_alias_class() throws EmeraldException {
        Class ret_val = null;
        try {
            ret_val = MyClassAliasList().lookup(alias);
            if (ret_val == null) {
                ret_val = Class.forName(alias);
            }
        } catch (Exception e) {
            throw new EmeraldException("Unknown class or alias " + alias + ": " + e);
        } catch (LinkageError e) {
            throw new EmeraldException("Unknown class or alias " + alias + ": " + e);
        }
        return ret_val;
    }

    /**
     * Builds the alias's class with its public (EmeraldParsing) constructor, given this set.
     * @throws EmeraldException when there is no such class or constructor, or it throws
     */
    public Object newInstance() throws EmeraldException {
        Class cls = get_alias_class();
        try {
            Constructor c = cls.getConstructor(new Class[] {EmeraldParsing.class});
            return c.newInstance(new Object[] {this});
        } catch (InvocationTargetException e) {
            EmeraldException ee = new EmeraldException("Building " + this + " failed: " + e.getCause());
            ee.initCause(e.getCause());
            throw ee;
        } catch (Exception e) {
            throw new EmeraldException("Cannot build " + this + ": " + e);
        }
    }

    /**
     * Returns the keys not yet pulled, in text order.
     */
    public synchronized String[] keys() {
        return (String[]) params.keySet().toArray(new String[params.size()]);
    }

    /**
     * Returns a copy of the pairs not yet pulled, in text order.
     */
    public synchronized Map remaining() {
        return new LinkedHashMap(params);
    }

    /**
     * Removes a key and returns its value: a String, a List or an EmeraldParsing; null when absent.
     */
    public synchronized Object pull(String key) {
        return params.remove(key);
    }

    /**
     * Removes a key and returns its value as text (a nested set as its spec text), or dflt when
     * absent.
     */
    public String pullString(String key, String dflt) {
        Object v = pull(key);
        return (v == null) ? dflt : v.toString();
    }

    /**
     * Removes a key and returns its value as an int (decimal, or hex after 0x), or dflt when absent.
     * @throws IllegalArgumentException when the value is not an int
     */
    public int pullInt(String key, int dflt) {
        Object v = pull(key);
        if (v == null) {
            return dflt;
        }
        try {
            long n = Utilities.ParseLong(v.toString());
            if (n == (int) n) {
                return (int) n;
            }
        } catch (NumberFormatException e) {
            // reported below
        }
        throw new IllegalArgumentException("Parameter " + key + "=" + v + " of " + alias + " is not an int");
    }

    /**
     * Logs a warning naming each key not pulled.
     * @param who the object that took the parameters, for the log line
     */
    public void log_unrecognized(Object who) {
        Map left = remaining();
        Iterator iter = left.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry e = (Map.Entry) iter.next();
            Logger.LogWarning("Unrecognized parameter " + e.getKey() + "=" + Quote(e.getValue())
                              + " of " + alias + " for " + who);
        }
    }

    /**
     * Returns the spec text of the parameters not yet pulled: <code>Alias(key=value ...)</code>.
     */
    public synchronized String toString() {
        StringBuilder sb = new StringBuilder(alias).append("(");
        Iterator iter = params.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry e = (Map.Entry) iter.next();
            sb.append(e.getKey()).append("=").append(Quote(e.getValue()));
            if (iter.hasNext()) {
                sb.append(" ");
            }
        }
        return sb.append(")").toString();
    }

    /** Returns a value as text that reads back the same. */
    private static String Quote(Object value) {
        if (value instanceof EmeraldParsing) {
            return value.toString();
        }
        if (value instanceof List) {
            StringBuilder sb = new StringBuilder("[");
            Iterator iter = ((List) value).iterator();
            while (iter.hasNext()) {
                sb.append(Quote(iter.next())).append(iter.hasNext() ? " " : "");
            }
            return sb.append("]").toString();
        }
        return ObjectParser.Quote(value);
    }

    /**
     * The ObjectParser syntax, keeping each Alias(...) as an EmeraldParsing instead of building it.
     */
    private static class SpecParser extends ObjectParser {
        SpecParser() {
            super(null, null);
        }

        protected Object build(String name, String inner) {
            return new EmeraldParsing(name, parseMap(inner));
        }
    }
}
