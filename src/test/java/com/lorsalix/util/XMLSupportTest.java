/*
 * Tests XMLSupport.setFromNode, which sets a field of a subclass from an element or attribute with
 * a given tag. Conf pairs each field with static members named after it: an _XMLTag name, a _set
 * of allowed strings, or _min and _max bounds. The tests show values checked against those and
 * arrays built from child elements through the Item(Node) constructor. Values that break a rule
 * throw, and an unknown tag gives false.
 */
package com.lorsalix.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLSupportTest {

    public static class Item {
        public final String name;
        public final int size;

        public Item(Node node) throws Exception {
            name = node.getNodeName();
            // The size attribute is required and must lie between 0 and 10, so 11 is refused.
            size = XMLSupport.RequiredIntAttribute(node, "size", 0, 10);
        }
    }

    public static class Conf extends XMLSupport {
        public static final String POLICY_GROW = "grow";
        public static final String policy_XMLTag = "Policy";
        /**
         * The only strings policy may take.
         */
        public static final String[] policy_set = { "close", POLICY_GROW };
        public String policy = null;

        public static final String count_XMLTag = "Count";
        public static final int count_min = 1;
        public static final int count_max = 5;
        public int count = 1;

        public static final String items_XMLTag = "Items";
        public Item[] items = null;
    }

    private static Element parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
    }

    @Test
    public void setKeepsTheSetsOwnString() throws Exception {
        Conf conf = new Conf();
        // A new object with other letter case: it is accepted, and the field must end up holding
        // the set's own constant, the very same object.
        String text = new String("GROW");

        assertTrue(conf.setFromNode(parse("<Policy>" + text + "</Policy>"), "Policy"));
        assertSame(Conf.POLICY_GROW, conf.policy);
        // A value outside the set throws; an unknown tag gives false instead.
        assertThrows(Exception.class, () -> conf.setFromNode(parse("<Policy>shrink</Policy>"), "Policy"));
        assertFalse(conf.setFromNode(parse("<Unknown>1</Unknown>"), "Unknown"));
    }

    @Test
    public void rejectsValuesOutOfRange() throws Exception {
        Conf conf = new Conf();
        Element e = parse("<c Count=\"3\"/>");

        // An attribute node is accepted like an element.
        assertTrue(conf.setFromNode(e.getAttributeNode("Count"), "Count"));
        assertEquals(3, conf.count);
        // 0 is below the minimum of 1 and 6 is above the maximum of 5; after both refusals count
        // still holds 3.
        assertThrows(Exception.class, () -> conf.setFromNode(parse("<Count>0</Count>"), "Count"));
        assertThrows(Exception.class, () -> conf.setFromNode(parse("<Count>6</Count>"), "Count"));
        assertEquals(3, conf.count);
    }

    @Test
    public void buildsOneObjectPerChildElement() throws Exception {
        Conf conf = new Conf();

        // One Item per child element, each built through Item(Node) and named by its tag.
        assertTrue(conf.setFromNode(parse("<Items><a size=\"1\"/><b size=\"2\"/></Items>"), "Items"));
        assertEquals(2, conf.items.length);
        assertEquals("b", conf.items[1].name);
        assertEquals(2, conf.items[1].size);
        assertThrows(Exception.class, () -> conf.setFromNode(parse("<Items><a size=\"11\"/></Items>"), "Items"));
    }
}
