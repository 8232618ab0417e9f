/*
 * Checks the rules the job test relies on by building single modules from XML elements and calling
 * their process methods and package-visible fields directly, with no job running. Inputs are
 * chosen so each step hits one branch: the count filter's check order, Format conversions and
 * rejected configurations, linked random drops and rollover expiry times. It also covers the field
 * tracker's counting, forgetting and ordering over values of mixed types. Files go into a per-test
 * @TempDir.
 */
package com.lorsalix.mps.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorsalix.mps.MPSSignal;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/**
 * The rules the jobs rest on, through the modules' own methods: the filter order, Format
 * conversions and their error path, rollover naming and expiration times, and the field
 * tracker's counting over values of mixed types.
 */
public class MPSUtilRulesTest {

    /**
     * JUnit creates a fresh directory for each test, so the rollover test can count exactly what
     * it wrote.
     */
    @TempDir
    File dir;

    /**
     * Parses a configuration string and returns its root element, which the module constructors
     * take.
     */
    static Element element(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    /**
     * Returns a mutable HashMap, so tests can add further keys, including null values.
     */
    static Map map(String key, Object value) {
        Map m = new HashMap();
        m.put(key, value);
        return m;
    }

    @Test
    public void countFilterChecksSignalsThenBypassExcludeClassesLimit() throws Exception {
        MPSCountFilterModule cf = new MPSCountFilterModule(element("<Processing-Module name='cf' Bypass='Integer'"
                + " Exclude='Number MPSSignal' Classes='String, Long' Limit='2'/>"));
        assertTrue(cf.isGood());
        // Each step pairs an input with the expected output, where null means the filter dropped
        // it.
        Object[][] steps = {
            { "a", "a" }, { "b", "b" },
            { Integer.valueOf(1), Integer.valueOf(1) }, // bypass before exclude; not counted
            { "c", null }, // over the limit
            { Long.valueOf(5L), null }, // exclude before the class list
            { Boolean.TRUE, null }, // not in the class list
            { new MPSSignal(null, "reset"), null }, // acts on the count, then is excluded
            { "d", "d" },
            { new MPSSignal(null, "limit"), null },
            { "e", null },
            { Integer.valueOf(2), Integer.valueOf(2) },
        };
        for (int i = 0; i < steps.length; ++i) {
            assertEquals(steps[i][1], cf.process(steps[i][0]), "step " + i);
        }
        // Propagated 5 are a, b, 1, d and 2; discarded 6 are c, 5L, TRUE, the two signals and e.
        assertEquals(5L, cf.counter_propagated);
        assertEquals(6L, cf.counter_discarded);
    }

    @Test
    public void formatServiceConvertsEachValueTypeAndSkipsMisfits() throws Exception {
        MPSFormatService fs = new MPSFormatService(element("<Processing-Module name='fs'>"
                + "<b format='%x'/><s format='%05d'/><i format='%,d'/><l format='%+d'/><f format='%.2f'/>"
                + "<c format='%c'/><c format='%d' name='cnum'/><str format='%S'/><obj format='[%s]'/>"
                + "<arr format='%03d'/><list format='%d'/><bad format='%d'/><mixed format='%d'/>"
                + "</Processing-Module>"));
        assertTrue(fs.isGood());
        Map in = new HashMap();
        in.put("b", Byte.valueOf((byte) -1));
        in.put("s", Short.valueOf((short) 42));
        in.put("i", Integer.valueOf(1234567));
        in.put("l", Long.valueOf(5L));
        in.put("f", Float.valueOf(1.5f));
        in.put("c", Character.valueOf('z'));
        in.put("str", "abc");
        in.put("obj", new StringBuilder("sb"));
        in.put("arr", new int[] { 1, 2, 3 });
        in.put("list", Arrays.asList(Integer.valueOf(4), Integer.valueOf(5)));
        in.put("bad", "text");
        in.put("mixed", new Object[] { Integer.valueOf(1), "x" });
        in.put("nested", map("plain", Double.valueOf(0.5)));
        // Each key is converted with its own format; cnum has a format but no input key, so it
        // adds nothing.
        Map out = (Map) fs.process(in);
        Map want = new HashMap();
        want.put("b", "ff");
        want.put("s", "00042");
        // String.format builds the expected text, so grouping and decimal marks match the default
        // locale the service uses.
        want.put("i", String.format("%,d", 1234567));
        want.put("l", "+5");
        want.put("f", String.format("%.2f", 1.5));
        want.put("c", "z");
        want.put("str", "ABC");
        want.put("obj", "[sb]");
        want.put("arr", "[001 002 003]");
        want.put("list", "[4 5]");
        want.put("plain", "0.5"); // a nested Map's entries, without a format
        // cnum (%d of a char), bad (%d of a String) and mixed (one element misfits) are left out
        assertEquals(want, out);
        // A map whose only entry misfits gives null rather than an empty map.
        assertNull(fs.process(map("bad", "text")));

        // a bad format, a missing one, or a service without requires: not good
        String[] bad = { "<Processing-Module><x format='%q'/></Processing-Module>",
            "<Processing-Module><x format='%d and %d'/></Processing-Module>", "<Processing-Module><x/></Processing-Module>",
            "<Service-Module><x format='%d'/></Service-Module>", "<Input-Module><x format='%d'/></Input-Module>" };
        // An unknown conversion, two arguments, no format, or a Service/Input module without
        // requires must each fail isGood.
        for (int i = 0; i < bad.length; ++i) {
            assertFalse(new MPSFormatService(element(bad[i])).isGood(), bad[i]);
        }
    }

    @Test
    public void indentedNodesBuildAndFormatServiceKeepsCollectionsSkipsNulls() throws Exception {
        // The newlines and spaces become text nodes between child elements, and construction must
        // still succeed.
        MPSFormatService fs = new MPSFormatService(element("<Processing-Module name='fs'>\n <n format='%d'/>\n</Processing-Module>"));
        assertTrue(fs.isGood());
        Map in = map("list", Arrays.asList("a", Integer.valueOf(1)));
        in.put("n", null);
        in.put("none", null);
        // Null values are dropped even when a format exists; a list without a format becomes its
        // toString, "[a, 1]".
        assertEquals(map("list", "[a, 1]"), fs.process(in));
        MPSSignalHandler sh = new MPSSignalHandler(element("<Input-Module name='s' signalFile='" + new File(dir, "sig")
                + "'>\n <hello/>\n</Input-Module>"));
        com.lorsalix.util.Signaler.KillAllSources();
        assertTrue(sh.isGood());
    }

    @Test
    public void linkedRandomDropsPassAMessageOnceWhenHandledTogether() {
        // percent_drop 0 keeps either module from dropping at random, so only the shared 'rules_g'
        // state can stop b.
        MPSRandomDrop b = new MPSRandomDrop() {{ linked_state = "rules_g"; percent_drop = 0; }};
        Object[] fromB = new Object[1];
        MPSRandomDrop a = new MPSRandomDrop() {
            { linked_state = "rules_g"; percent_drop = 0; }

            // The override calls b inside a's handling, between a's dispatched check and a's
            // returned result.
            protected boolean dispatched(Object message) {
                boolean ret = super.dispatched(message);
                fromB[0] = b.process(message); // b takes the message between a's check and a's result
                return ret;
            }
        };
        assertEquals("m", a.process("m"));
        // a passes "m" on, and b, sharing the state, must not pass the same message again.
        assertNull(fromB[0]);
    }

    @Test
    public void rolloverAtIntervalEndAfterBiasToNewNames() throws Exception {
        MPSRolloverLog log = new MPSRolloverLog(element("<Processing-Module name='r' Log_File='" + dir
                + "/r_%dt.log' Rollover_Interval='60000' Rollover_Interval_Bias='30000'/>"));
        // minutes end at :30 with the bias
        long base = 28000000L * 60000L;
        log.send_to_log("one", base + 10000L);
        // Written at +10 s, the first file expires at +30 s, the end of its biased minute.
        assertEquals(base + 30000L, log.out_expires);
        // At 29999 the file has not expired, so "two" joins "one".
        log.check_rollover(false, base + 29999L);
        log.send_to_log("two", base + 29999L);
        // At exactly the expiry time a rollover happens, and the next file expires one interval
        // later at +90 s.
        log.check_rollover(false, base + 30000L);
        log.send_to_log("three", base + 30000L);
        assertEquals(base + 90000L, log.out_expires);
        // The Finished signal makes the final status line, which counts 3 messages and 1 rollover.
        log.process(new com.lorsalix.mps.MPSSignal_Finished(null));
        assertTrue(log.status_string().startsWith("Status: sent: 3, rollovers: 1"), log.status_string());

        String[] names = dir.list();
        Arrays.sort(names);
        assertEquals(2, names.length);
        List contents = new ArrayList();
        for (int i = 0; i < names.length; ++i) {
            assertTrue(names[i].matches("r_\\d{8}_\\d{6}_\\d{3}\\.log"), names[i]);
            contents.add(Files.readAllLines(new File(dir, names[i]).toPath()));
        }
        assertEquals(Arrays.asList(Arrays.asList("one", "two"), Arrays.asList("three")), contents);
    }

    /** The values of a tracker record, as "value*count" with "+" for a new one. */
    static List values(Object record) {
        List ret = new ArrayList();
        // the records are read as Maps of their public fields, as MPSFormatService does
        for (Object o : (java.util.Collection) ((Map) record).get("values")) {
            Map v = (Map) o;
            ret.add(v.get("value") + "*" + v.get("count") + (Boolean.TRUE.equals(v.get("is_new")) ? "+" : ""));
        }
        return ret;
    }

    @Test
    public void fieldTrackerCountsForgetsAndOrdersMixedValues() throws Exception {
        // The collator rule "< b < a" sorts b before a; the '<' signs are escaped because the rule
        // sits in an XML attribute.
        MPSFieldTracker t = new MPSFieldTracker(element("<Processing-Module name='t'><Fields>"
                + "<v forget_count='2' sort_by_count='true'/><r range_only='true'/>"
                + "<o order_by='java.text.RuleBasedCollator(&lt; b &lt; a)'/></Fields></Processing-Module>"));
        assertTrue(t.isGood());
        // Eight values make count 8; 3 and 3L count as one value, leaving four distinct ones.
        Object[] vs = { Integer.valueOf(3), Double.valueOf(2.5), Double.valueOf(2.5), "x", "x", "x", Long.valueOf(3L),
            Boolean.TRUE };
        for (int i = 0; i < vs.length; ++i) {
            t.process(map("v", vs[i]));
        }
        // range_only keeps only the smallest and largest, 1 and 9, with entropy 0.
        Object[] rs = { Integer.valueOf(5), Integer.valueOf(1), Integer.valueOf(9), Integer.valueOf(3) };
        for (int i = 0; i < rs.length; ++i) {
            t.process(map("r", rs[i]));
        }
        t.process(map("o", "a"));
        t.process(map("o", "b"));
        t.process(map("o", "a"));
        // A map with no tracked field adds no record, so the flush reports three.
        t.process(map("none", "z"));

        Vector out = (Vector) t.process(new MPSSignal(null, "flush"));
        assertEquals(3, out.size());
        Map v = (Map) out.get(0);
        assertEquals(Long.valueOf(8L), v.get("count"));
        assertEquals(Integer.valueOf(4), v.get("val_count"));
        // ordered by count; 3 and 3L are one value
        assertEquals(Arrays.asList("x*3+", "2.5*2+", "3*2+", "true*1+"), values(v));
        assertEquals(Arrays.asList("1*1+", "9*1+"), values(out.get(1)));
        assertEquals(0.0f, ((Float) ((Map) out.get(1)).get("entropy")).floatValue());
        assertEquals(Arrays.asList("b*1+", "a*2+"), values(out.get(2)));

        // forget_count 2: values idle for two flushes are dropped and come back as new
        t.process(map("v", "x"));
        // Seen again before being forgotten, x is reported with count 1 for the new interval and
        // no longer marked new.
        assertEquals(Arrays.asList("x*1"), values(((Vector) t.process(new MPSSignal(null, "flush"))).get(0)));
        t.process(map("v", "x"));
        t.process(new MPSSignal(null, "flush"));
        // By now 3 and 2.5 were idle through two flushes, so forget_count 2 has dropped them and
        // they return as new.
        t.process(map("v", Long.valueOf(3L)));
        t.process(map("v", Double.valueOf(2.5)));
        Vector last = (Vector) t.process(new com.lorsalix.mps.MPSSignal_Finished(null));
        // Only v received values in the last interval, so only its record is reported.
        assertEquals(1, last.size());
        assertEquals(Arrays.asList("2.5*1+", "3*1+"), values(last.get(0)));
        assertEquals(Long.valueOf(3L), ((Map) last.get(0)).get("interval"));

        // order_by must name a Comparator
        assertFalse(new MPSFieldTracker(element("<Processing-Module name='t'><Fields><v order_by='java.lang.Object'/>"
                + "</Fields></Processing-Module>")).isGood());
        assertFalse(new MPSFieldTracker(element("<Processing-Module name='t'><Fields><v order_by='NoSuchClass'/>"
                + "</Fields></Processing-Module>")).isGood());
    }
}
