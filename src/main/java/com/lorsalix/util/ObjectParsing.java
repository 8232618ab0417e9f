package com.lorsalix.util;

/**
 * Builds objects from spec text: <code>Name(key=value ...)</code>, <code>Name(text)</code> or a plain
 * <code>Name</code>, where Name is an alias, a class nested in the context's class, or a full class
 * name. The syntax is the one of {@link ObjectParser}.
 */
public class ObjectParsing {

    /**
     * Builds an object from spec text, without aliases.
     *
     * @param context object (or Class) whose nested classes may be named by their simple name, or null
     * @throws IllegalArgumentException on bad text or an object that cannot be built
     */
    public static Object ObjectFromString(Object context, String spec) {
        return ObjectFromString(context, spec, null, null);
    }

    /**
     * Builds an object from spec text, resolving names through class_map first.
     *
     * @throws IllegalArgumentException on bad text or an object that cannot be built
     */
    public static Object ObjectFromString(Object context, String spec, ObjectParsingClassMap class_map) {
        return ObjectFromString(context, spec, class_map, null);
    }

    /**
     * Builds an object from spec text, resolving names through class_map first.
     *
     * @param wanted the class the object must be an instance of, or null for any
     * @throws IllegalArgumentException on bad text, an object that cannot be built or one not wanted
     */
    public static Object ObjectFromString(Object context, String spec, ObjectParsingClassMap class_map,
            Class wanted) {
        Class context_class = (context instanceof Class) ? (Class) context
                : (context == null) ? null : context.getClass();
        Object ret_val = new ObjectParser(class_map, context_class).objectFromString(spec);
        if ((wanted != null) && !wanted.isInstance(ret_val)) {
            throw new IllegalArgumentException("\"" + spec + "\" is a " + ret_val.getClass().getName()
                    + ", not a " + wanted.getName());
        }
        return ret_val;
    }
}
