/*
 * Checks the Emerald codec and the helpers around it. Messages built from typed fields are encoded
 * to bytes and decoded back. setValue coerces or refuses input for each field type. Spec text is
 * parsed into registered templates, and EmeraldParsing splits alias(key=value ...) strings. Sample
 * builds the one message that the round-trip, truncation and corruption tests share.
 */
package com.lorsalix.emerald.message;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * Implementing the interface brings the EMFT_ type constants into scope unqualified.
 */
class EmeraldCodecTest implements EmeraldMessageFieldTypes {

    /**
     * The value goes through setValue, so it is coerced exactly as a caller's value would be. A
     * refused value throws out of this helper, which the assertThrows checks below rely on.
     */
    private static EmeraldMessageField Field(String name, int type, Object value) throws Exception {
        EmeraldMessageField f = new EmeraldMessageField(name, type);
        f.setValue(value);
        return f;
    }

    /** A message with one field of every type, a nested vector, an unnamed and an absent field. */
    private static EmeraldMessage Sample() throws Exception {
        // The vector holds a name with a non-ASCII character, an unnamed field, and a field whose
        // value is never set. That last field must decode with isPresent false and a null value.
        EmeraldMessageField[] inner = {
            Field("host", EMFT_STRING, "h\u00e9te"),
            Field(null, EMFT_INT, "-7"),
            new EmeraldMessageField("unset", EMFT_DOUBLE),
        };
        // Most values sit at a limit of their type: byte -128, short 0x7fff written in hex, the
        // smallest int, 4294967295 as the largest U32, and the largest int64. The rest are an
        // empty string, bytes as hex digits, TRUE in capitals, and both IPv4 and IPv6 literals.
        EmeraldMessageField[] fields = {
            Field("b", EMFT_BYTE, "-128"),
            Field("s", EMFT_SHORT, "0x7fff"),
            Field("i", EMFT_INT, Integer.valueOf(Integer.MIN_VALUE)),
            Field("u", EMFT_U32, "4294967295"),
            Field("l", EMFT_INT64, Long.valueOf(Long.MAX_VALUE)),
            Field("d", EMFT_DOUBLE, "2.5e-3"),
            Field("str", EMFT_STRING, ""),
            Field("raw", EMFT_BYTES, "00ff10"),
            Field("t", EMFT_TIMESTAMP, "2007-12-04T23:04:30.123Z"),
            Field("ok", EMFT_BOOLEAN, "TRUE"),
            Field("ip4", EMFT_IPADDR, "10.1.2.3"),
            Field("ip6", EMFT_IPADDR, "::1"),
            Field("origin", EMFT_VECTOR, inner),
        };
        // 0xFFFFFFFF is the largest ID that ValidMessageID accepts, and 65535 the largest sequence
        // number that encodes. The round trip therefore also covers the top of both ranges.
        EmeraldMessage m = new EmeraldMessage(0xFFFFFFFFL, fields);
        m.sequenceNumber = 65535;
        return m;
    }

    @Test
    void roundTripOfEveryTypeInOneStream() throws Exception {
        EmeraldEncoder codec = EmeraldCodecs.GetEncoder("eTCF_EmeraldBig");
        EmeraldMessage m1 = Sample();
        EmeraldMessage m2 = new EmeraldMessage(1, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // b1 is kept so it can be compared with r1.encoded, which must hold the exact bytes r1 was
        // decoded from.
        byte[] b1 = codec.encodeMessage(m1);
        out.write(b1);
        // m2 has no fields at all. Writing both messages back to back shows that decode takes
        // exactly one message and leaves the stream at the next one.
        out.write(codec.encodeMessage(m2));

        ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
        EmeraldMessage r1 = codec.decode(in);
        EmeraldMessage r2 = codec.decode(in);
        // A stream that ends cleanly between messages gives null. A stream cut inside a message
        // throws instead, as brokenStreamsFail shows.
        assertNull(codec.decode(in));

        assertEquals(m1, r1);
        assertEquals(m2, r2);
        assertArrayEquals(b1, r1.encoded);
        assertEquals(0xFFFFFFFFL, r1.messageID);
        assertEquals(65535, r1.sequenceNumber);
        assertEquals(Long.valueOf(Long.MAX_VALUE), r1.findSubField("l").value);
        assertArrayEquals(new byte[] {0, (byte) 0xff, 0x10}, (byte[]) r1.findSubField("raw").value);
        assertEquals(InetAddress.getByName("::1"), r1.findSubField("ip6").value);
        // 1196809470123 is the epoch milliseconds of Sample's timestamp string, so the .123
        // fraction must survive the round trip.
        assertEquals(1196809470123L, ((EmeraldTimeStamp) r1.findSubField("t").value).getTime());
        EmeraldMessageField origin = r1.findSubField("origin");
        assertEquals(3, origin.getFieldVectorLen());
        // A dotted path descends into a vector field by name. The unnamed int can only be reached
        // by its index, 1.
        assertEquals("h\u00e9te", r1.findSubField("origin.host").value);
        assertEquals(Integer.valueOf(-7), ((EmeraldMessageField) origin.getMessageFieldElement(1)).value);
        assertFalse(r1.findSubField("origin.unset").isPresent);
        assertNull(r1.findSubField("origin.unset").value);
    }

    @Test
    void brokenStreamsFail() throws Exception {
        // A null name still yields a working codec.
        EmeraldEncoder codec = EmeraldCodecs.GetEncoder(null);
        byte[] b = codec.encodeMessage(Sample());
        // Cuts at 3 bytes, 8 bytes, half the length and one byte short all stop inside the
        // message. Each must throw rather than return null.
        for (int n : new int[] {3, 8, b.length / 2, b.length - 1}) {
            assertThrows(EmeraldException.class,
                         () -> codec.decode(new ByteArrayInputStream(Arrays.copyOf(b, n))));
        }
        byte[] bad = b.clone();
        // Only the first byte changes, so the failure comes from the leading bytes being checked,
        // not from a short stream.
        bad[0] = 'x';
        assertThrows(EmeraldException.class, () -> codec.decode(new ByteArrayInputStream(bad)));
        assertThrows(EmeraldException.class, () -> EmeraldCodecs.GetEncoder("nope"));
    }

    @Test
    void encodeChecksLimits() throws Exception {
        EmeraldEncoder codec = EmeraldCodecs.GetEncoder("eTCF_EmeraldBig");
        // ID 0 is refused at encode time, matching ValidMessageID(0) being false.
        assertThrows(EmeraldException.class, () -> codec.encodeMessage(new EmeraldMessage(0, null)));
        EmeraldMessage m = new EmeraldMessage(5, null);
        m.sequenceNumber = 65536;
        assertThrows(EmeraldException.class, () -> codec.encodeMessage(m));
        // Fields made without setValue are absent but still counted. 65536 of them are refused,
        // while 65535 encode and decode with the same count.
        EmeraldMessage many = new EmeraldMessage(5, new EmeraldMessageField[65536]);
        for (int i = 0; i < many.fields.length; i++) {
            many.fields[i] = new EmeraldMessageField(null, EMFT_BOOLEAN);
        }
        assertThrows(EmeraldException.class, () -> codec.encodeMessage(many));
        many.fields = Arrays.copyOf(many.fields, 65535);
        assertEquals(65535, codec.decode(new ByteArrayInputStream(codec.encodeMessage(many))).numFields());
    }

    @Test
    void validMessageIDLimits() {
        // The valid range is 1 to 0xFFFFFFFF. Zero, 2^32 and negative numbers fail.
        assertFalse(EmeraldMessage.ValidMessageID(0));
        assertTrue(EmeraldMessage.ValidMessageID(1));
        assertTrue(EmeraldMessage.ValidMessageID(0xFFFFFFFFL));
        assertFalse(EmeraldMessage.ValidMessageID(0x100000000L));
        assertFalse(EmeraldMessage.ValidMessageID(-1));
    }

    @Test
    void setValueCoercesAndRejects() throws Exception {
        // A value is kept when it fits the type exactly. -5.0 becomes a Short, "0xff" becomes a
        // Long 255 for U32, 42 becomes the string "42", and a numeric string becomes a timestamp
        // of that many milliseconds.
        assertEquals(Short.valueOf((short) -5), Field("x", EMFT_SHORT, Double.valueOf(-5.0)).value);
        assertEquals(Long.valueOf(255), Field("x", EMFT_U32, "0xff").value);
        assertEquals("42", Field("x", EMFT_STRING, Integer.valueOf(42)).value);
        assertEquals(new EmeraldTimeStamp(1000), Field("x", EMFT_TIMESTAMP, "1000").value);

        EmeraldMessageField f = Field("x", EMFT_BYTE, "1");
        // "128" is one past the byte range, "abc" is not a number, 1.5 has a fraction, and a
        // Boolean is not numeric. After each refusal f still holds its earlier 1.
        Object[] rejected = {"128", "abc", Double.valueOf(1.5), Boolean.TRUE};
        for (Object v : rejected) {
            assertThrows(EmeraldException.class, () -> f.setValue(v));
            assertEquals(Byte.valueOf((byte) 1), f.value);
        }
        // The refused inputs are as follows. "-1" is below the U32 range. "abc" has an odd count
        // of hex digits. "example.org" is a host name, not an address literal. The timestamp
        // string has an out-of-range month and day.
        assertThrows(EmeraldException.class, () -> Field("x", EMFT_U32, "-1"));
        assertThrows(EmeraldException.class, () -> Field("x", EMFT_BOOLEAN, "yes"));
        assertThrows(EmeraldException.class, () -> Field("x", EMFT_BYTES, "abc"));
        assertThrows(EmeraldException.class, () -> Field("x", EMFT_IPADDR, "example.org"));
        assertThrows(EmeraldException.class, () -> Field("x", EMFT_VECTOR, "a"));
        assertThrows(EmeraldException.class, () -> Field("x", EMFT_TIMESTAMP, "2007-13-45"));

        // null clears the value and marks the field absent.
        f.setValue(null);
        assertFalse(f.isPresent);
    }

    @Test
    void fieldsOrderByNameThenValue() throws Exception {
        EmeraldMessageField a1 = Field("a", EMFT_INT, "1");
        // Names are compared first and values second. The type plays no part, so int 1 and int64 1
        // compare as 0.
        assertTrue(a1.compareTo(Field("a", EMFT_INT, "2")) < 0);
        assertTrue(a1.compareTo(Field("b", EMFT_INT, "0")) < 0);
        assertEquals(0, a1.compareTo(Field("a", EMFT_INT64, "1")));
    }

    @Test
    void specsParseIntoTemplates() throws Exception {
        EmeraldMessageSpecifierCollection specs = new EmeraldMessageSpecifierCollection();
        // parse_resource returns how many message specs it read, and register_templates how many
        // it added. A second call on the same registry adds none.
        assertEquals(2, specs.parse_resource("emerald/example.spec"));
        EmeraldTemplateRegistry registry = new EmeraldTemplateRegistry();
        assertEquals(2, specs.register_templates(registry));
        assertEquals(0, specs.register_templates(registry));
        // The second argument narrows the lookup: -1 and 11 give the same template, while 3 gives
        // none. Spec fields are found by dotted path, just like decoded fields.
        EmeraldMessage alert = registry.findTemplate(0x200, -1);
        assertSame(alert, registry.findTemplate(0x200, 11));
        assertNull(registry.findTemplate(0x200, 3));
        assertEquals(EMFT_INT, alert.findSubField("origin.port").fType);

        // The copy gets its own fields, so setting origin.port on it leaves the template's value
        // null.
        EmeraldMessage copy = alert.deepCopy();
        copy.findSubField("origin.port").setValue("80");
        assertNull(alert.findSubField("origin.port").value);
    }

    @Test
    void specErrorsNameTheLineAndKeepNothing() throws Exception {
        EmeraldMessageSpecifierCollection specs = new EmeraldMessageSpecifierCollection();
        // The cases are a float field after a valid message, ID 0, a field with no type, a field
        // outside any message, and a vector field with nothing before end. The last two are a
        // stray end and an extra token after the ID.
        String[] bad = {
            "message ok 1\nend\nmessage bad 2\n  field x float\nend\n",
            "message bad 0\nend\n",
            "message bad 1\n  field x\nend\n",
            "field x int\n",
            "message bad 1\n  field v vector\nend\n",
            "end\n",
            "message bad 1 2\nend\n",
        };
        for (String text : bad) {
            EmeraldException e = assertThrows(EmeraldException.class,
                                              () -> specs.parse(new StringReader(text), "t.spec"));
            // Every error message starts with the source name given to parse, followed by a colon.
            assertTrue(e.getMessage().startsWith("t.spec:"), e.getMessage());
        }
        // Nothing is kept from a failed parse, not even the valid first message of the first text.
        assertEquals(0, specs.register_templates(new EmeraldTemplateRegistry()));
        assertThrows(EmeraldException.class, () -> specs.parse_resource("no/such.spec"));
    }

    @Test
    void parsingPullsKeysAndKeepsTheRest() throws Exception {
        // The input mixes a hex number, a nested alias(...) value, a bracketed list with a quoted
        // item, and a quoted value that contains "=".
        EmeraldParsing p = EmeraldParsing.parse(
            "Anon(host=example.org port=0x10 wrap=AnonSSL(port=5) list=[a \"b c\"] note=\"x=y\")");
        assertEquals("Anon", p.get_alias());
        assertEquals("example.org", p.pullString("host", null));
        // pullInt reads 0x10 as 16 and removes the key, so pulling port again returns the default
        // 7.
        assertEquals(16, p.pullInt("port", -1));
        assertEquals(7, p.pullInt("port", 7));
        assertEquals("AnonSSL(port=5)", p.pullString("wrap", null));
        // Only keys not yet pulled remain, in their original order. toString writes the alias with
        // those keys in their original form.
        assertArrayEquals(new String[] {"list", "note"}, p.keys());
        assertEquals(Arrays.asList("a", "b c"), p.remaining().get("list"));
        assertEquals("Anon(list=[a \"b c\"] note=\"x=y\")", p.toString());
        // A non-numeric value makes pullInt throw IllegalArgumentException, while bad syntax makes
        // parse throw EmeraldException. A bare alias without parentheses parses.
        assertThrows(IllegalArgumentException.class,
                     () -> EmeraldParsing.parse("X(n=abc)").pullInt("n", 0));
        assertThrows(EmeraldException.class, () -> EmeraldParsing.parse("X(a=1"));
        assertThrows(EmeraldException.class, () -> EmeraldParsing.parse("X(a)"));
        assertNotNull(EmeraldParsing.parse("Bare"));
    }
}
