/*
 * Tests the service that turns typed child elements of a Service-Module into a table of constants.
 * One job builds a base service, a derived service that hashes base entries, and a bad one. Every
 * key is dispatched to two table-reader modules, and two collectors keep their outputs so the
 * lists can be checked position by position. Smaller tests build the service straight from parsed
 * nodes and check IntHash's arithmetic.
 */
package com.lorsalix.mps;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.lorsalix.util.IntHash;

import java.io.File;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;

/**
 * MPSDefineFieldsSvc: the typed constants of a Service-Module, read by a processing module, and
 * the hash token forms (integer|hash, dict:, +dict:, dictionary:key, svc:, uihash, arrays).
 */
public class DefineFieldsSvcTest {

    @TempDir
    File dir;

    /**
     * The order fixes the positions in the collected lists: the first nine are dfBase's own keys,
     * so index 9 is h1 and index 15 is hx.
     */
    private static final String[] KEYS = { "i", "b", "s", "l", "str", "ih", "in", "ia", "sa", "h1", "h2", "h3",
        "h4", "u1", "ha", "hx" };

    @Test
    public void buildsTablesAndHashes() throws Exception {
        // dfDerived and dfBad name dfBase in requires because their tokens refer to its entries;
        // rb and rd both take input in, so every dispatched key reaches both readers.
        String xml = "<MPS-Job><Modules>\n"
                + "<Service-Module name=\"dfBase\" class=\"com.lorsalix.mps.MPSDefineFieldsSvc\">"
                + "<i type=\"integer\" value=\"42\"/><b type=\"byte\" value=\"-7\"/><s type=\"short\" value=\"300\"/>"
                + "<l type=\"long\" value=\"9000000000\"/><str type=\"string\" value=\"hello world\"/>"
                + "<ih type=\"integer|hash\" value=\"abc\"/><in type=\"integer|hash\" value=\"17\"/>"
                + "<ia type=\"integer[]\" value=\"1, 2,3\"/><sa type=\"string[]\" value=\"x,y\"/>"
                + "</Service-Module>\n"
                + "<Service-Module name=\"dfDerived\" class=\"com.lorsalix.mps.MPSDefineFieldsSvc\" requires=\"dfBase\">"
                + "<h1 type=\"hash\" value=\"dict:dfBase i\"/><h2 type=\"hash\" value=\"+dict:dfBase str\"/>"
                + "<h3 type=\"hash\" value=\"dfBase:i dfBase:str\"/><h4 type=\"hash\" value=\"svc:dfBase\"/>"
                + "<u1 type=\"uihash\" value=\"dict:dfBase ih\"/><ha type=\"hash[]\" value=\"dfBase:i, dfBase:ia\"/>"
                + "<hx type=\"hash\" value=\"i h1\"/>"
                + "</Service-Module>\n"
                + "<Service-Module name=\"dfBad\" class=\"com.lorsalix.mps.MPSDefineFieldsSvc\" requires=\"dfBase\">"
                + "<x type=\"hash\" value=\"dfBase:nosuch\"/></Service-Module>\n"
                + "<Input-Module name=\"in\" class=\"com.lorsalix.mps.MPSInputModuleFile\" Input_File=\"-\"/>\n"
                + "<Processing-Module name=\"rb\" class=\"com.lorsalix.mps.TableReaderModule\" service=\"dfBase\"/>\n"
                + "<Processing-Module name=\"rd\" class=\"com.lorsalix.mps.TableReaderModule\" service=\"dfDerived\"/>\n"
                + "<Processing-Module name=\"c_rb\" class=\"com.lorsalix.mps.CollectModule\"/>\n"
                + "<Processing-Module name=\"c_rd\" class=\"com.lorsalix.mps.CollectModule\"/>\n"
                + "</Modules><Flow><rb inputs=\"in\"/><rd inputs=\"in\"/><c_rb inputs=\"rb\"/><c_rd inputs=\"rd\"/>"
                + "</Flow></MPS-Job>";
        MPSJobs.LogCapture log = new MPSJobs.LogCapture();
        try {
            MessageProcessingSystem mps = MPSJobs.build(dir, "terminal", xml);
            for (String key : KEYS) {
                // The dispatchers are fetched again for each key and every one of them is used, so
                // each key reaches all modules fed by in.
                for (Iterator d = mps.find_input_module("in").getDispatchers(); d.hasNext();) {
                    ((MPSDispatcher) d.next()).dispatch(key);
                }
            }
        }
        finally {
            log.stop();
        }
        List<Object> base = MPSJobs.got("c_rb");
        // integer|hash keeps a number as its value (17) but hashes text that is not a number
        // ("abc" becomes "abc".hashCode()); only the first nine keys exist in dfBase, so rb yields
        // nothing for the rest.
        assertEquals(Arrays.asList(42, (byte) -7, (short) 300, 9000000000L, "hello world", "abc".hashCode(), 17),
                base.subList(0, 7));
        assertArrayEquals(new int[] { 1, 2, 3 }, (int[]) base.get(7));
        assertArrayEquals(new String[] { "x", "y" }, (String[]) base.get(8));
        assertEquals(9, base.size());

        // +dict: copied the base entries into the derived table
        List<Object> d = MPSJobs.got("c_rd");
        assertEquals(base.get(0), d.get(0));
        // h1 hashes dfBase's i starting from 0: 0 * 31 + 42 = 42.
        assertEquals(42, d.get(9));
        assertEquals("hello world".hashCode(), d.get(10));
        // h3 chains its two tokens: the hash of i (42) becomes the starting value for hashing str.
        assertEquals(IntHash.HashCode(42, "hello world"), d.get(11));
        assertEquals(IntHash.HashCode(0, MPSServiceProxy.GetServiceModule("dfBase")), d.get(12));
        // uihash returns the int hash as an unsigned value in a long, so a negative hash lands
        // between 0 and 2^32 - 1.
        assertEquals(Long.valueOf("abc".hashCode() & 0xffffffffL), d.get(13));
        // hash[] splits on commas: i hashes to 42, and ia's array {1, 2, 3} hashes element by
        // element, ((0 * 31 + 1) * 31 + 2) * 31 + 3 = 1026.
        assertArrayEquals(new int[] { 42, (1 * 31 + 2) * 31 + 3 }, (int[]) d.get(14));
        // a bare name: the last registered dictionary first, the local table last
        assertEquals(IntHash.HashCode(42, 42), d.get(15));
        // an unknown key makes the service bad, so it is not registered
        assertNull(MPSServiceProxy.GetServiceModule("dfBad"));
    }

    /**
     * Builds a service straight from the child nodes of a parsed <p> element, with no job around
     * it; params must be well-formed XML.
     */
    private static MPSDefineFieldsSvc svc(String params) throws Exception {
        return new MPSDefineFieldsSvc(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader("<p>" + params + "</p>"))).getDocumentElement().getChildNodes());
    }

    @Test
    public void badFieldsAreCountedAndUihashArraysAreLong() throws Exception {
        // A field with no value, or one with a misspelled type, makes the service not good.
        assertFalse(svc("<a type=\"integer[]\"/>").isGood());
        assertFalse(svc("<z type=\"integr\" value=\"1\"/>").isGood());
        MPSDefineFieldsSvc u = svc("<i type=\"integer\" value=\"7\"/><u type=\"uihash[]\" value=\"i, i\"/>");
        // uihash[] yields a long array; each entry hashes i as 0 * 31 + 7 = 7, which is
        // non-negative and so unchanged as a long.
        assertArrayEquals(new long[] { 7, 7 }, (long[]) ((Map) u.getObject()).get("u"));
    }

    @Test
    public void hashIsStable() {
        // A string hashed from 0 equals String.hashCode, which is why the expected token hashes
        // above can be written with hashCode.
        assertEquals("abc".hashCode(), IntHash.HashCode(0, "abc"));
        // Hashing "a" and then "b" equals hashing "ab", so text hashing continues the same
        // 31-based polynomial.
        assertEquals(IntHash.HashCode(IntHash.HashCode(0, "a"), "b"), IntHash.HashCode(0, "ab"));
        assertEquals(31 * 5 + 42, IntHash.HashCode(5, 42));
        // An Object array hashes its elements in order, the same as chaining them one by one.
        assertEquals(IntHash.HashCode(IntHash.HashCode(0, 1L), "x"), IntHash.HashCode(0, new Object[] { 1L, "x" }));
        // Two separate IntHash instances hash alike, so the hash does not depend on object
        // identity.
        assertEquals(IntHash.HashCode(0, new IntHash()), IntHash.HashCode(0, new IntHash()));
        // Order matters, so "ab" and "ba" hash differently.
        assertNotEquals(IntHash.HashCode(0, "ab"), IntHash.HashCode(0, "ba"));
    }
}
