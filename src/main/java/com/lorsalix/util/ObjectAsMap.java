package com.lorsalix.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A read-only Map view of a subclass's public instance fields: keys are
 * field names, values the fields' current values. Fields declared by the
 * stop class and its superclasses are left out. Fields appear in
 * declaration order, those of superclasses first.
 */
public class ObjectAsMap extends AbstractMap {

    private final int excluded_modifiers;
    private final Class stop_class;

    /**
     * @param excludedModifiers fields with any of these
     *                          {@link java.lang.reflect.Modifier} bits are
     *                          left out (0: none; static fields always are)
     * @param stopClass         the class whose fields, and its superclasses',
     *                          are not shown
     */
    public ObjectAsMap(int excludedModifiers, Class stopClass) {
        this.excluded_modifiers = excludedModifiers;
        this.stop_class = stopClass;
    }

    /** The fields and their current values, as a new ordered set of entries. */
    public Set entrySet() {
        List classes = new ArrayList();
        for (Class c = getClass(); (c != null) && (c != stop_class); c = c.getSuperclass()) {
            classes.add(0, c);
        }
        Map map = new LinkedHashMap();
        for (int i = 0; i < classes.size(); ++i) {
            Field[] fields = ((Class) classes.get(i)).getDeclaredFields();
            for (int j = 0; j < fields.length; ++j) {
                int mod = fields[j].getModifiers();
                if (Modifier.isPublic(mod) && !Modifier.isStatic(mod) && ((mod & excluded_modifiers) == 0)) {
                    try {
                        fields[j].setAccessible(true);
                        map.put(fields[j].getName(), fields[j].get(this));
                    }
                    catch (Exception e) {
                        // an unreadable field is left out
                    }
                }
            }
        }
        return map.entrySet();
    }
}
