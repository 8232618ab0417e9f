/*
 * Tests ObjectParser and ObjectParsing, which turn text specifications into maps, lists and
 * objects built through constructors. Box and Text are chosen by aliases held in a two-level
 * ObjectParsingClassMap, and Descending is found by name as a nested class of the test object
 * passed as context. Malformed input gives null from mapFromString or an IllegalArgumentException
 * from ObjectFromString.
 */
package com.lorsalix.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class ObjectParserTest {

    /** Built through its (Map) constructor. */
    public static class Box {
        /**
         * Receives the key=value arguments written between the parentheses.
         */
        public final Map args;

        public Box(Map args) {
            this.args = args;
        }
    }

    /** Built through its (String) constructor. */
    public static class Text {
        /**
         * Receives the raw text inside the parentheses.
         */
        public final String text;

        public Text(String text) {
            this.text = text;
        }
    }

    /** Found as a class nested in the context. */
    public static class Descending implements Comparator {
        public int compare(Object a, Object b) {
            // The arguments are swapped: compare("b", "a") returns "a".compareTo("b"), which is
            // -1.
            return ((Comparable) b).compareTo(a);
        }
    }

    /**
     * Box is registered by class on the parent map and Text by class name on the child; the test
     * needs lookups through the child to reach both.
     */
    private static ObjectParsingClassMap aliases() {
        ObjectParsingClassMap parent = new ObjectParsingClassMap(null);
        parent.addAlias("Box", Box.class);
        ObjectParsingClassMap map = new ObjectParsingClassMap(parent);
        map.addAlias("Text", Text.class.getName());
        return map;
    }

    @Test
    public void nestedAliasWithListBuildsObjects() {
        // The value 500 stays the string "500", the quoted "y z" stays one item with its space,
        // and balanced inner parentheses pass through as text to the Text constructor.
        Map m = new ObjectParser(aliases(), null).mapFromString(
                "interval=500 out=[Box(name=a items=[x \"y z\" Box(name=b)]) Text(hello (world))]");

        // The keys come back in the order written, so the map keeps insertion order.
        assertEquals(Arrays.asList("interval", "out"), Arrays.asList(m.keySet().toArray()));
        assertEquals("500", m.get("interval"));
        List out = (List) m.get("out");
        assertEquals(2, out.size());
        Box a = (Box) out.get(0);
        assertEquals("a", a.args.get("name"));
        List items = (List) a.args.get("items");
        assertEquals(Arrays.asList("x", "y z"), items.subList(0, 2));
        assertEquals("b", ((Box) items.get(2)).args.get("name"));
        assertEquals("hello (world)", ((Text) out.get(1)).text);
    }

    @Test
    public void nestedClassNameInContextGivesComparator() {
        Object c = ObjectParsing.ObjectFromString(this, "Descending");
        assertEquals(-1, ((Comparator) c).compare("b", "a"));
    }

    @Test
    public void malformedSpecIsRejected() {
        ObjectParser parser = new ObjectParser(aliases(), null);
        // The parenthesis is never closed.
        assertNull(parser.mapFromString("out=Box(name=a"));
        // The key has no '=' or value.
        assertNull(parser.mapFromString("interval=5 out"));
        // No alias is named Nope.
        assertNull(parser.mapFromString("out=Nope(x=1)"));
        // The unclosed list makes the map null; a HealthMonitor given that map is expected to
        // report false from display_status.
        assertFalse(new HealthMonitor("hm", parser.mapFromString("out=[Box(name=")).display_status(true));

        // The quote is never closed.
        assertThrows(IllegalArgumentException.class,
                () -> ObjectParsing.ObjectFromString(null, "Box(name=\"a)", aliases()));
        // The last argument asks for a Box, so a spec that builds a Text is refused.
        assertThrows(IllegalArgumentException.class,
                () -> ObjectParsing.ObjectFromString(null, "Text(x)", aliases(), Box.class));
    }
}
