/*
 * Tests three helpers in Utilities and GeneralCompare: expansion of %dt and %{key} markers,
 * ExpirationTime, which gives the end of the current interval counted from the epoch and moved by
 * an optional bias, and the ordering of values of mixed types.
 */
package com.lorsalix.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

public class UtilitiesTest {

    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 3600000L;
    private static final long DAY = 24 * HOUR;

    @Test
    public void dateTimeSubstitutionGivesDistinctNames() {
        String a = Utilities.SystemSubstitution("MPS_%dt.log");
        String b = Utilities.SystemSubstitution("MPS_%dt.log");
        // %dt expands to 8 digits, 6 digits and 3 digits joined by underscores, and two calls in a
        // row are expected to give different names.
        assertTrue(a.matches("MPS_\\d{8}_\\d{6}_\\d{3}\\.log"), a);
        assertNotEquals(a, b);
    }

    @Test
    public void mapSubstitutionReplacesKnownKeysOnly() {
        Map map = new HashMap();
        map.put("host", "alpha");
        map.put("n", Integer.valueOf(3));
        // The Integer 3 becomes "3", an unknown key is left as written, and a null map leaves the
        // whole string alone.
        assertEquals("alpha sent 3 %{missing}",
                Utilities.SystemSubstitution("%{host} sent %{n} %{missing}", map));
        assertEquals("%{host}", Utilities.SystemSubstitution("%{host}", null));
    }

    @Test
    public void expirationIsEndOfEpochAlignedInterval() {
        // now is 10 days, 5 hours and 123 ms after the epoch: the day interval ends at 11 days and
        // the hour interval at 10 days 6 hours; both null and "" mean no bias.
        long now = 10 * DAY + 5 * HOUR + 123L;
        assertEquals(11 * DAY, Utilities.ExpirationTime(now, DAY, null));
        assertEquals(10 * DAY + 6 * HOUR, Utilities.ExpirationTime(now, HOUR, ""));
        // exactly on a boundary: the next interval's end
        assertEquals(11 * DAY, Utilities.ExpirationTime(10 * DAY, DAY, null));
    }

    @Test
    public void expirationBiasForms() {
        long now = 10 * DAY + 5 * HOUR;
        // +1 h bias: the day ends at 23:00 UTC
        assertEquals(10 * DAY + 23 * HOUR, Utilities.ExpirationTime(now, DAY, "3600000"));
        // UTC+9 all year: midnight in Tokyo is 15:00 UTC
        assertEquals(10 * DAY + 15 * HOUR, Utilities.ExpirationTime(now, DAY, "Asia/Tokyo"));
        // The default zone's offset at now; adding it to the end must give a whole number of days,
        // that is local midnight.
        long local = TimeZone.getDefault().getOffset(now);
        long end = Utilities.ExpirationTime(now, DAY, "localtime");
        assertEquals(0L, Math.floorMod(end + local, DAY));
        // The end must also lie after now and at most one day ahead.
        assertTrue(end > now && end <= now + DAY);
        // An unknown zone name is refused.
        assertThrows(IllegalArgumentException.class, () -> Utilities.ExpirationTime(now, DAY, "No/Such_Zone"));
    }

    @Test
    public void generalCompareOrdersMixedTypes() {
        GeneralCompare gc = new GeneralCompare();
        Date d = new Date(0L);
        List list = new ArrayList();
        // Strings, numbers of three types, a Date and a null, in no order.
        Collections.addAll(list, "b", Double.valueOf(2.5), d, null, Integer.valueOf(3), "a", Long.valueOf(1L));
        Collections.sort(list, gc);
        // Expected order: null first, then numbers by value across types (1, 2.5, 3), then
        // strings, then the Date.
        assertEquals(java.util.Arrays.asList(null, Long.valueOf(1L), Double.valueOf(2.5), Integer.valueOf(3),
                "a", "b", d), list);
        // An Integer and a Long of equal value compare as equal.
        assertEquals(0, gc.compare(Integer.valueOf(7), Long.valueOf(7L)));
        assertTrue(gc.compare(Boolean.FALSE, Boolean.TRUE) < 0);
    }
}
