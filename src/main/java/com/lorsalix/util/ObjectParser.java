package com.lorsalix.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads parameter text into a Map. The syntax:
 * <ul>
 * <li>space-separated <code>key=value</code> pairs;</li>
 * <li>a value is a word (kept as a String), a quoted string <code>"a b"</code> (backslash escapes
 * the next character), a list <code>[v1 v2 ...]</code> (a java.util.List of values), or an object
 * <code>Name(...)</code>;</li>
 * <li>in <code>Name(...)</code>, Name is an alias of the class map, a class nested in the context
 * class, or a full class name. The class is built through its public (Map) constructor with the
 * pairs inside the parentheses, else its (String) constructor with the text inside them; empty
 * parentheses, or a plain Name given to {@link ObjectParsing}, use the no-arg constructor.</li>
 * </ul>
 * Example: <code>interval=60000 out=[MPSModule(module=parser field=status) MPSModule(module=reader)]</code>.
 */
public class ObjectParser {

    /** Characters that end a word. */
    private static final String Specials = "=()[]\"";

    /** Aliases of the classes to build, or null. */
    protected ObjectParsingClassMap class_map;

    /** Class whose nested classes may be named without their owner, or null. */
    protected Class context_class;

    /**
     * Constructs a parser.
     *
     * @param class_map aliases of the classes to build, or null
     * @param context_class class whose nested classes may be named by their simple name, or null
     */
    public ObjectParser(ObjectParsingClassMap class_map, Class context_class) {
        this.class_map = class_map;
        this.context_class = context_class;
    }

    /**
     * Reads <code>key=value</code> text into a LinkedHashMap, in text order. On bad text, logs the
     * error and returns null; null text gives null.
     */
    public Map mapFromString(String text) {
        if (text == null) {
            return null;
        }
        try {
            return parseMap(text);
        }
        catch (IllegalArgumentException e) {
            Logger.LogError("Bad parameter text \"" + text + "\": " + e.getMessage());
            return null;
        }
    }

    /**
     * Reads <code>key=value</code> text into a LinkedHashMap.
     *
     * @throws IllegalArgumentException on bad text or an object that cannot be built
     */
    protected Map parseMap(String text) {
        Reader r = new Reader(text);
        Map ret_val = r.readPairs();
        r.expectEnd();
        return ret_val;
    }

    /**
     * Builds the object of <code>Name(...)</code> or <code>Name</code> text.
     *
     * @throws IllegalArgumentException on bad text or an object that cannot be built
     */
    public Object objectFromString(String text) {
        if (text == null) {
            throw new IllegalArgumentException("No object text");
        }
        Reader r = new Reader(text);
        r.skipSpace();
        String name = r.readWord();
        String inner = "";
        if (r.peek() == '(') {
            inner = r.readInner();
        }
        r.expectEnd();
        return build(name, inner);
    }

    /**
     * Returns value as text that reads back as the same word: quoted when it is empty or holds
     * spaces or special characters.
     */
    public static String Quote(Object value) {
        String s = String.valueOf(value);
        boolean plain = s.length() > 0;
        for (int i = 0; plain && (i < s.length()); i++) {
            char c = s.charAt(i);
            plain = !Character.isWhitespace(c) && (Specials.indexOf(c) < 0);
        }
        if (plain) {
            return s;
        }
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** Returns the class of a name: an alias, a class nested in the context class, or a full class name. */
    protected Class resolve(String name) {
        Class ret_val = (class_map == null) ? null : class_map.lookup(name);
        for (Class c = context_class; (ret_val == null) && (c != null); c = c.getEnclosingClass()) {
            ret_val = load(c.getName() + "$" + name);
        }
        if (ret_val == null) {
            ret_val = load(name);
        }
        if (ret_val == null) {
            throw new IllegalArgumentException("Unknown class or alias: " + name);
        }
        return ret_val;
    }

    private static Class load(String name) {
        try {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e) {
            return null;
        }
        catch (LinkageError e) {
            return null;
        }
    }

    /** Builds an object of the named class from the text inside its parentheses. */
    protected Object build(String name, String inner) {
        Class cls = resolve(name);
        Constructor map_ctor = constructor(cls, Map.class);
        Constructor string_ctor = constructor(cls, String.class);
        Constructor none_ctor = constructor(cls, null);
        try {
            if (inner.trim().length() == 0) {
                if (none_ctor != null) {
                    return none_ctor.newInstance();
                }
                if (map_ctor != null) {
                    return map_ctor.newInstance(new LinkedHashMap());
                }
            }
            else if (map_ctor != null) {
                Map args;
                try {
                    args = parseMap(inner);
                }
                catch (IllegalArgumentException e) {
                    if (string_ctor == null) {
                        throw e;
                    }
                    args = null;
                }
                if (args != null) {
                    return map_ctor.newInstance(args);
                }
            }
            if (string_ctor != null) {
                return string_ctor.newInstance(inner);
            }
        }
        catch (InvocationTargetException e) {
            throw new IllegalArgumentException("Cannot build " + name + "(" + inner + "): " + e.getCause(),
                    e.getCause());
        }
        catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot build " + name + "(" + inner + "): " + e, e);
        }
        throw new IllegalArgumentException("No public (Map), (String) or () constructor fits " + name + "("
                + inner + ")");
    }

    @SuppressWarnings("unchecked")
    private static Constructor constructor(Class cls, Class arg) {
        try {
            return (arg == null) ? cls.getConstructor() : cls.getConstructor(arg);
        }
        catch (NoSuchMethodException e) {
            return null;
        }
    }

    /**
     * Position in one text being read.
     */
    private class Reader {

        private final String text;
        private int pos = 0;

        Reader(String text) {
            this.text = text;
        }

        /** Current character, or 0 at the end. */
        char peek() {
            return (pos < text.length()) ? text.charAt(pos) : 0;
        }

        void skipSpace() {
            while ((pos < text.length()) && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        IllegalArgumentException error(String what) {
            return new IllegalArgumentException(what + " at position " + pos + " of \"" + text + "\"");
        }

        void expectEnd() {
            skipSpace();
            if (pos < text.length()) {
                throw error("Unexpected '" + peek() + "'");
            }
        }

        /** Reads key=value pairs up to the end. */
        @SuppressWarnings("unchecked")
        Map readPairs() {
            Map ret_val = new LinkedHashMap();
            skipSpace();
            while (pos < text.length()) {
                String key = readWord();
                if (peek() != '=') {
                    throw error("Expected '=' after \"" + key + "\"");
                }
                pos++;
                ret_val.put(key, readValue());
                endOfValue();
            }
            return ret_val;
        }

        /** After a value: a space, the end, or ']' must follow. */
        private void endOfValue() {
            char c = peek();
            if ((c != 0) && (c != ']') && !Character.isWhitespace(c)) {
                throw error("Expected a space before '" + c + "'");
            }
            skipSpace();
        }

        /** Reads a run of characters other than spaces and specials; throws when empty. */
        String readWord() {
            int start = pos;
            while ((pos < text.length()) && !Character.isWhitespace(peek()) && (Specials.indexOf(peek()) < 0)) {
                pos++;
            }
            if (pos == start) {
                throw error((pos < text.length()) ? "Unexpected '" + peek() + "'" : "Unexpected end");
            }
            return text.substring(start, pos);
        }

        Object readValue() {
            char c = peek();
            if (c == '"') {
                return readQuoted();
            }
            if (c == '[') {
                return readList();
            }
            String word = readWord();
            if (peek() == '(') {
                return build(word, readInner());
            }
            return word;
        }

        String readQuoted() {
            StringBuilder sb = new StringBuilder();
            int start = pos++;
            while (pos < text.length()) {
                char c = text.charAt(pos++);
                if (c == '"') {
                    return sb.toString();
                }
                if ((c == '\\') && (pos < text.length())) {
                    c = text.charAt(pos++);
                }
                sb.append(c);
            }
            pos = start;
            throw error("Unclosed quote");
        }

        @SuppressWarnings("unchecked")
        List readList() {
            List ret_val = new ArrayList();
            int start = pos++;
            skipSpace();
            while (peek() != ']') {
                if (pos >= text.length()) {
                    pos = start;
                    throw error("Unclosed '['");
                }
                ret_val.add(readValue());
                endOfValue();
            }
            pos++;
            return ret_val;
        }

        /** Reads "( ... )" and returns the text inside, which may nest parentheses and quotes. */
        String readInner() {
            int start = pos++;
            int depth = 1;
            while (pos < text.length()) {
                char c = text.charAt(pos++);
                if (c == '"') {
                    pos--;
                    readQuoted();
                }
                else if (c == '(') {
                    depth++;
                }
                else if ((c == ')') && (--depth == 0)) {
                    return text.substring(start + 1, pos - 1);
                }
            }
            pos = start;
            throw error("Unclosed '('");
        }
    }
}
