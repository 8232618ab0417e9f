package com.lorsalix.util;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Sets public fields from XML elements and attributes. A field <code>f</code> is set by the
 * element or attribute named by its constant <code>f_XMLTag</code>; the optional constants
 * <code>f_min</code>, <code>f_max</code> (numbers), <code>f_set</code> (allowed strings) and
 * <code>f_text</code> (help text) check and describe it.
 * <p>
 * Value text: lists are separated by commas and/or white space; dates are
 * "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "HH:mm:ss" (today) or milliseconds since the epoch; an
 * object field is built from its element, by the owner's public <code>TFactory(Node)</code> method
 * when there is one, else by a public <code>(Node)</code> constructor of the class named by the
 * element's <code>class</code> attribute or of the field's type; an object array gets one object
 * per child element, built the same way.
 */
public class XMLSupport extends Utilities {

    /** Suffix of the constant naming a field's tag. */
    private static final String XMLTagSuffix = "_XMLTag";

    /** Separators of list text. */
    private static final String ListSeparators = "[,\\s]+";

    /** Date patterns tried in order; the last gives a time of today. */
    private static final String[] DatePatterns = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "HH:mm:ss" };

    /**
     * Sets the public field whose <code>_XMLTag</code> constant equals name from the node's value.
     *
     * @return true when a field was set, false when no field has that tag
     * @throws Exception when the value does not convert or is out of range
     */
    public boolean setFromNode(Node node, String name) throws Exception {
        Field field = TagField(getClass(), name);
        if (field == null) {
            return false;
        }
        Object value;
        try {
            value = check(field, convert(field.getType(), node));
        }
        catch (InvocationTargetException e) {
            throw new Exception(name + ": " + e.getCause(), e.getCause());
        }
        catch (Exception e) {
            throw new Exception(name + ": " + ((e.getMessage() == null) ? e.toString() : e.getMessage()), e);
        }
        field.set(this, value);
        return true;
    }

    /**
     * Sets fields from the node's child elements, then from its attributes (which win). Problems
     * are logged.
     */
    public void parseInitNode(Node node) {
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); ++i) {
            Node child = children.item(i);
            if (child.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            String name = child.getNodeName();
            try {
                if (!setFromNode(child, name)) {
                    logError("XML unrecognized node " + name);
                    logXMLParamSet();
                }
            }
            catch (Throwable t) {
                logError("XML error on node " + name);
                logError(t);
                logXMLParamDescription(child, name);
            }
        }
        NamedNodeMap attributes = node.getAttributes();
        for (int i = 0; (attributes != null) && (i < attributes.getLength()); ++i) {
            Node attribute = attributes.item(i);
            String name = attribute.getNodeName();
            try {
                if (!setFromNode(attribute, name)) {
                    logWarning("XML unrecognized attribute " + name);
                }
            }
            catch (Throwable t) {
                logError("XML error on attribute " + name);
                logError(t);
                logXMLParamDescription(attribute, name);
            }
        }
    }

    /** Logs the help text (<code>_text</code> constant) of the field set by this tag. */
    public void logXMLParamDescription(Node node, String name) {
        Field field = TagField(getClass(), name);
        Object text = (field == null) ? null : StaticValue(getClass(), field.getName() + "_text");
        if (text != null) {
            logWarning(name + ": " + text);
        }
    }

    /** Logs the tags this object accepts. */
    public void logXMLParamSet() {
        StringBuffer sb = new StringBuffer();
        Field[] fields = getClass().getFields();
        for (int i = 0; i < fields.length; ++i) {
            Field f = fields[i];
            if (Modifier.isStatic(f.getModifiers()) && f.getName().endsWith(XMLTagSuffix)) {
                Object tag = StaticValue(getClass(), f.getName());
                if (tag != null) {
                    sb.append((sb.length() == 0) ? "" : ", ").append(tag);
                }
            }
        }
        logWarning("Accepted XML parameters: " + sb);
    }

    ////// conversion

    /** Converts the node's value to the type. */
    protected Object convert(Class type, Node node) throws Exception {
        if (type == Node.class) {
            return node;
        }
        if (type.isArray() && !IsText(type.getComponentType())) {
            Element element = AsElement(node);
            Class ctype = type.getComponentType();
            List list = new ArrayList();
            NodeList children = element.getChildNodes();
            for (int i = 0; i < children.getLength(); ++i) {
                if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    list.add(makeObject(ctype, children.item(i)));
                }
            }
            return list.toArray((Object[]) Array.newInstance(ctype, list.size()));
        }
        if (!IsText(type)) {
            return makeObject(type, AsElement(node));
        }
        String text = GetStringNodeValue(node);
        if (type.isArray()) {
            String[] items = SplitList(text);
            Object array = Array.newInstance(type.getComponentType(), items.length);
            for (int i = 0; i < items.length; ++i) {
                Array.set(array, i, FromText(type.getComponentType(), items[i]));
            }
            return array;
        }
        return FromText(type, text);
    }

    /**
     * Builds an object from an element: by this object's public method <code>TFactory(Node)</code>
     * (T the simple name of the type) when there is one, else by the public (Node) constructor of
     * the class named by the element's <code>class</code> attribute, or of the type itself.
     */
    protected Object makeObject(Class type, Node node) throws Exception {
        try {
            Method factory = getClass().getMethod(type.getSimpleName() + "Factory", new Class[] { Node.class });
            if (type.isAssignableFrom(factory.getReturnType())) {
                return factory.invoke(this, new Object[] { node });
            }
        }
        catch (NoSuchMethodException e) {
            // no factory: use a constructor
        }
        Class cls = type;
        String className = GetAttribute(node, "class");
        if (className != null) {
            cls = ClassFromName(className);
            if (cls == null) {
                throw new Exception("Unknown class " + className);
            }
            if (!type.isAssignableFrom(cls)) {
                throw new Exception("Class " + className + " is not a " + type.getName());
            }
        }
        Constructor c;
        try {
            c = cls.getConstructor(new Class[] { Node.class });
        }
        catch (NoSuchMethodException e) {
            throw new Exception("No public (Node) constructor in " + cls.getName());
        }
        return c.newInstance(new Object[] { node });
    }

    /** True for the types converted from text. */
    private static boolean IsText(Class type) {
        return type.isPrimitive() || (type == String.class) || (type == Boolean.class) || (type == Integer.class)
                || (type == Long.class) || (type == Double.class) || (type == File.class)
                || (type == InetAddress.class) || (type == Date.class) || (type == DateFormat.class)
                || (type == Class.class) || (type.isArray() && IsText(type.getComponentType()));
    }

    /** Converts text to a single value of the type. */
    private static Object FromText(Class type, String text) throws Exception {
        if (type == String.class) {
            return text;
        }
        if ((type == Boolean.TYPE) || (type == Boolean.class)) {
            return Boolean.valueOf(parseBoolean(text));
        }
        if ((type == Integer.TYPE) || (type == Integer.class)) {
            return Integer.valueOf(text.trim());
        }
        if ((type == Long.TYPE) || (type == Long.class)) {
            return Long.valueOf(text.trim());
        }
        if ((type == Double.TYPE) || (type == Double.class)) {
            return Double.valueOf(text.trim());
        }
        if (type == File.class) {
            return new File(text);
        }
        if (type == InetAddress.class) {
            return InetAddress.getByName(text);
        }
        if (type == Date.class) {
            return ParseDate(text);
        }
        if (type == DateFormat.class) {
            return new SimpleDateFormat(text);
        }
        if (type == Class.class) {
            Class c = ClassFromName(text);
            if (c == null) {
                throw new Exception("Unknown class " + text);
            }
            return c;
        }
        throw new Exception("Unsupported field type " + type.getName());
    }

    /** Parses one of the date forms in the class comment. */
    private static Date ParseDate(String text) throws Exception {
        String t = text.trim();
        if (t.matches("\\d+")) {
            return new Date(Long.parseLong(t));
        }
        for (int i = 0; i < DatePatterns.length; ++i) {
            SimpleDateFormat f = new SimpleDateFormat(DatePatterns[i]);
            f.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date d = f.parse(t, pos);
            if ((d == null) || (pos.getIndex() != t.length())) {
                continue;
            }
            if (i < DatePatterns.length - 1) {
                return d;
            }
            Calendar time = Calendar.getInstance();
            time.setTime(d);
            Calendar today = Calendar.getInstance();
            today.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
            today.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
            today.set(Calendar.SECOND, time.get(Calendar.SECOND));
            today.set(Calendar.MILLISECOND, 0);
            return today.getTime();
        }
        throw new Exception("Bad date \"" + text + "\" (use yyyy-MM-dd HH:mm:ss, yyyy-MM-dd, HH:mm:ss or ms)");
    }

    /** Splits list text at commas and white space, dropping empty items. */
    private static String[] SplitList(String text) {
        String t = text.trim();
        return (t.length() == 0) ? new String[0] : t.split(ListSeparators);
    }

    /**
     * Checks the value against the field's _min, _max and _set constants.
     *
     * @return the value to store: for a _set field the set's own string, so callers may compare
     *         with ==
     */
    private Object check(Field field, Object value) throws Exception {
        String base = field.getName();
        Object min = StaticValue(getClass(), base + "_min");
        Object max = StaticValue(getClass(), base + "_max");
        if ((value instanceof Number) && (min instanceof Number)
                && (GeneralCompare.CompareNumbers((Number) value, (Number) min) < 0)) {
            throw new Exception("Value " + value + " is below the minimum " + min);
        }
        if ((value instanceof Number) && (max instanceof Number)
                && (GeneralCompare.CompareNumbers((Number) value, (Number) max) > 0)) {
            throw new Exception("Value " + value + " is above the maximum " + max);
        }
        Object set = StaticValue(getClass(), base + "_set");
        if ((value instanceof String) && (set instanceof String[])) {
            String[] allowed = (String[]) set;
            int ix = FindInList(allowed, (String) value, true);
            if (ix < 0) {
                throw new Exception("Value \"" + value + "\" is not one of " + ListToString(allowed));
            }
            return allowed[ix];
        }
        return value;
    }

    /** The public instance field whose <code>_XMLTag</code> constant equals name, or null. */
    private static Field TagField(Class cls, String name) {
        if (name == null) {
            return null;
        }
        Field[] fields = cls.getFields();
        for (int i = 0; i < fields.length; ++i) {
            Field f = fields[i];
            String fname = f.getName();
            if (Modifier.isStatic(f.getModifiers()) && fname.endsWith(XMLTagSuffix)
                    && name.equals(StaticValue(cls, fname))) {
                try {
                    Field target = cls.getField(fname.substring(0, fname.length() - XMLTagSuffix.length()));
                    if (!Modifier.isStatic(target.getModifiers())) {
                        return target;
                    }
                }
                catch (NoSuchFieldException e) {
                    // a tag without its field
                }
            }
        }
        return null;
    }

    /** The value of a public static field, or null when there is none. */
    private static Object StaticValue(Class cls, String name) {
        try {
            Field f = cls.getField(name);
            return Modifier.isStatic(f.getModifiers()) ? f.get(null) : null;
        }
        catch (Exception e) {
            return null;
        }
    }

    private static Element AsElement(Node node) throws Exception {
        if (!(node instanceof Element)) {
            throw new Exception("Needs an element, not " + node.getNodeName());
        }
        return (Element) node;
    }

    ////// node values

    /** The trimmed text of a node: an attribute's value or an element's text; null for null. */
    public static String GetStringNodeValue(Node node) {
        if (node == null) {
            return null;
        }
        String s = (node instanceof Element) ? node.getTextContent() : node.getNodeValue();
        return (s == null) ? "" : s.trim();
    }

    /** A printable form of the node and its descendants down to depth levels. */
    public static String GetStringNodeValue(Node node, int depth) {
        StringBuffer sb = new StringBuffer();
        Dump(sb, node, depth);
        return sb.toString();
    }

    private static void Dump(StringBuffer sb, Node node, int depth) {
        if (node == null) {
            sb.append("null");
        }
        else if (node instanceof Attr) {
            sb.append(node.getNodeName()).append("=\"").append(node.getNodeValue()).append('"');
        }
        else if (!(node instanceof Element)) {
            sb.append(node.getNodeValue());
        }
        else {
            sb.append('<').append(node.getNodeName());
            NamedNodeMap attributes = node.getAttributes();
            for (int i = 0; i < attributes.getLength(); ++i) {
                sb.append(' ');
                Dump(sb, attributes.item(i), 0);
            }
            NodeList children = node.getChildNodes();
            if (children.getLength() == 0) {
                sb.append("/>");
                return;
            }
            sb.append('>');
            if (depth > 0) {
                for (int i = 0; i < children.getLength(); ++i) {
                    Dump(sb, children.item(i), depth - 1);
                }
            }
            else {
                sb.append("...");
            }
            sb.append("</").append(node.getNodeName()).append('>');
        }
    }

    /**
     * The node's value as a boolean ("true" or "false", any case).
     *
     * @throws IllegalArgumentException on other text
     */
    public static boolean GetBoolNodeValue(Node node) {
        return parseBoolean(GetStringNodeValue(node));
    }

    /**
     * The node's value as a log level: a name of LoggerConstants.LogLevelNames or a number.
     *
     * @throws IllegalArgumentException on other text
     */
    public static int GetDiagLevelNodeValue(Node node) {
        String text = GetStringNodeValue(node);
        int level = LogLevelValue(text);
        if (level < 0) {
            throw new IllegalArgumentException("Unknown log level \"" + text + "\"");
        }
        return level;
    }

    ////// attributes

    /** The attribute's value, or null when absent. */
    public static String GetAttribute(Node node, String name) {
        NamedNodeMap attributes = (node == null) ? null : node.getAttributes();
        Node attribute = (attributes == null) ? null : attributes.getNamedItem(name);
        return (attribute == null) ? null : attribute.getNodeValue();
    }

    /** The attribute's value, or dflt when absent. */
    public static String GetAttribute(Node node, String name, String dflt) {
        String value = GetAttribute(node, name);
        return (value == null) ? dflt : value;
    }

    /** The attribute as a boolean, dflt when absent or not "true"/"false" (logged). */
    public static boolean GetBoolAttribute(Node node, String name, boolean dflt) {
        String value = GetAttribute(node, name);
        if (value == null) {
            return dflt;
        }
        try {
            return parseBoolean(value);
        }
        catch (IllegalArgumentException e) {
            LogWarning("Attribute " + name + ": " + e.getMessage() + ", using " + dflt);
            return dflt;
        }
    }

    /**
     * The attribute as an int.
     *
     * @throws Exception when absent or not a number
     */
    public static int GetIntAttribute(Node node, String name) throws Exception {
        return (int) RequiredLongAttribute(node, name, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    /** The attribute as an int, dflt when absent or not a number (logged). */
    public static int GetIntAttribute(Node node, String name, int dflt) {
        return (int) GetLongAttribute(node, name, dflt, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    /**
     * The attribute as an int clamped to [min, max]; dflt when absent or not a number (logged).
     */
    public static int GetIntAttribute(Node node, String name, int min, int max, int dflt) {
        return (int) GetLongAttribute(node, name, dflt, min, max);
    }

    /**
     * The attribute as a long, clamped to a range; a default when absent or not a number (logged).
     * The three numbers may come in any order: the smallest is the minimum, the largest the
     * maximum, and the middle one the default (callers pass (dflt, min, max) or (min, max, dflt)).
     */
    public static long GetLongAttribute(Node node, String name, long a, long b, long c) {
        long min = Math.min(a, Math.min(b, c));
        long max = Math.max(a, Math.max(b, c));
        long dflt = a + b + c - min - max;
        String value = GetAttribute(node, name);
        if (value == null) {
            return dflt;
        }
        long l;
        try {
            l = ParseLong(value);
        }
        catch (NumberFormatException e) {
            LogWarning("Attribute " + name + ": bad number \"" + value + "\", using " + dflt);
            return dflt;
        }
        return (l < min) ? min : ((l > max) ? max : l);
    }

    /**
     * The attribute's value.
     *
     * @throws Exception when absent
     */
    public static String RequiredAttribute(Node node, String name) throws Exception {
        String value = GetAttribute(node, name);
        if (value == null) {
            throw new Exception("Missing attribute " + name + " in " + ((node == null) ? null : node.getNodeName()));
        }
        return value;
    }

    /**
     * The attribute as an int within [min, max].
     *
     * @throws Exception when absent, not a number or out of range
     */
    public static int RequiredIntAttribute(Node node, String name, int min, int max) throws Exception {
        return (int) RequiredLongAttribute(node, name, min, max);
    }

    /**
     * The attribute as a long within [min, max].
     *
     * @throws Exception when absent, not a number or out of range
     */
    public static long RequiredLongAttribute(Node node, String name, long min, long max) throws Exception {
        String value = RequiredAttribute(node, name);
        long l;
        try {
            l = ParseLong(value);
        }
        catch (NumberFormatException e) {
            throw new Exception("Attribute " + name + ": bad number \"" + value + "\"");
        }
        if ((l < min) || (l > max)) {
            throw new Exception("Attribute " + name + ": " + l + " is not within " + min + ".." + max);
        }
        return l;
    }

    /**
     * A new instance of the class through its public constructor that accepts the arguments.
     *
     * @return the instance, or null when there is none or it fails (logged)
     */
    public static Object GetInstanceArgs(Class cls, Object... args) {
        Constructor[] constructors = cls.getConstructors();
        for (int i = 0; i < constructors.length; ++i) {
            if (Accepts(constructors[i].getParameterTypes(), args)) {
                try {
                    return constructors[i].newInstance(args);
                }
                catch (InvocationTargetException e) {
                    LogError("Unable to create " + cls.getName() + ": " + e.getCause());
                    return null;
                }
                catch (Exception e) {
                    LogError("Unable to create " + cls.getName() + ": " + e);
                    return null;
                }
            }
        }
        LogError("No public constructor of " + cls.getName() + " fits the arguments");
        return null;
    }
}
