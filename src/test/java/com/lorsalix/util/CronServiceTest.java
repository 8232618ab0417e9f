/*
 * Checks when CronService.Target schedules match, using fixed local times built by At, and checks
 * that CronService.setFromNode loads targets from an XML element. Matches builds a target from a
 * five-field schedule with a placeholder signal and asks whether one Calendar minute fits it. The
 * tests cover lists, inclusive ranges, steps, month and weekday fields, the rule that either day
 * field may match, refused schedules, and loading where bad targets are left out.
 */
package com.lorsalix.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class CronServiceTest {

    /** Local time; month 1-12. */
    private static Calendar At(int year, int month, int day, int hour, int minute) {
        // GregorianCalendar counts months from zero, so month 3 becomes index 2 (March); the
        // calendar is in the default time zone, so matching uses local fields.
        return new GregorianCalendar(year, month - 1, day, hour, minute);
    }

    private static boolean Matches(String schedule, Calendar time) {
        // A new Target is built per call; a malformed schedule throws from this constructor, which
        // the refusal test relies on.
        return new CronService.Target(schedule, "x").matches(time);
    }

    @Test
    void listsRangesAndSteps() {
        // 2024-03-04 is a Monday.
        assertTrue(Matches("0,15,30 * * * *", At(2024, 3, 4, 10, 15)));
        // Minute 16 is not in the list {0, 15, 30}.
        assertFalse(Matches("0,15,30 * * * *", At(2024, 3, 4, 10, 16)));
        // The range includes its end, so 18:59 is inside 8-18; 19:00 on the next line is not.
        assertTrue(Matches("* 8-18 * * *", At(2024, 3, 4, 18, 59)));
        assertFalse(Matches("* 8-18 * * *", At(2024, 3, 4, 19, 0)));
        // The step gives minutes 0, 20 and 40, so 40 matches and 50 does not.
        assertTrue(Matches("*/20 * * * *", At(2024, 3, 4, 10, 40)));
        assertFalse(Matches("*/20 * * * *", At(2024, 3, 4, 10, 50)));
        // Stepping starts at the range start: 10, 20, 30; 35 falls between steps.
        assertTrue(Matches("10-30/10 * * * *", At(2024, 3, 4, 10, 30)));
        assertFalse(Matches("10-30/10 * * * *", At(2024, 3, 4, 10, 35)));
        // Every field must fit: minute 0, hour 12, month 3 in {1,3}, Monday (1) in 1-5; the next
        // line fails only on month 2.
        assertTrue(Matches("0 12 * 1,3 1-5", At(2024, 3, 4, 12, 0)));
        assertFalse(Matches("0 12 * 2 *", At(2024, 3, 4, 12, 0)));
    }

    @Test
    void daysOfMonthAndWeek() {
        // 2024-03-10 is a Sunday: 0 and 7 both name it.
        assertTrue(Matches("* * * * 7", At(2024, 3, 10, 1, 1)));
        assertTrue(Matches("* * * * 0", At(2024, 3, 10, 1, 1)));
        // Sunday is 0 here, outside 1-6.
        assertFalse(Matches("* * * * 1-6", At(2024, 3, 10, 1, 1)));
        // Both day fields restricted: either one matches.
        assertTrue(Matches("* * 1 * 0", At(2024, 3, 10, 1, 1)));
        assertTrue(Matches("* * 10 * 1", At(2024, 3, 10, 1, 1)));
        assertFalse(Matches("* * 1 * 1", At(2024, 3, 10, 1, 1)));
    }

    @Test
    void badSchedulesAreRefused() {
        // Only four fields are given.
        assertThrows(IllegalArgumentException.class, () -> Matches("* * * *", At(2024, 1, 1, 0, 0)));
        // Minute 60 is above the 0-59 range.
        assertThrows(IllegalArgumentException.class, () -> Matches("60 * * * *", At(2024, 1, 1, 0, 0)));
        // The range start is greater than its end.
        assertThrows(IllegalArgumentException.class, () -> Matches("5-1 * * * *", At(2024, 1, 1, 0, 0)));
        // A step of zero is refused.
        assertThrows(IllegalArgumentException.class, () -> Matches("*/0 * * * *", At(2024, 1, 1, 0, 0)));
        // A field that is not a number is refused.
        assertThrows(IllegalArgumentException.class, () -> Matches("a * * * *", At(2024, 1, 1, 0, 0)));
    }

    @Test
    void targetsFromElement() throws Exception {
        // Of four targets, the third names day 32 and the fourth has no schedule; the test expects
        // only the first two to be kept.
        String xml = "<Service-Module name='cron'>"
            + "<target schedule='*/5 * * * *' signal='status'/>"
            + "<target schedule='0 0 1 1 *' signal='report'/>"
            + "<target schedule='0 0 32 1 *' signal='bad'/>"
            + "<target signal='no schedule'/>"
            + "</Service-Module>";
        Element e = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
        CronService cron = new CronService("cron");
        // False is expected because of the two bad targets, yet the good ones are still kept.
        assertFalse(cron.setFromNode(e));
        assertEquals(2, cron.targets.size());
        // Index 1 holds the second good target, so the XML order is preserved.
        assertEquals("report", ((CronService.Target) cron.targets.get(1)).signal);
    }
}
