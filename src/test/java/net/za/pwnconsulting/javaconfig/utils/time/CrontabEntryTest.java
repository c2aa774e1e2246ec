/*
 * Tests CrontabEntry with five-field entries for minute, hour, day of month, month and day of
 * week: the next date after a given time, matching a time, an entry that never fires, and entries
 * refused with CrontabException. The at helper builds a Calendar 30 seconds into the given minute
 * and is also used by the other timer tests; next formats the computed date to the minute.
 */
package net.za.pwnconsulting.javaconfig.utils.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

public class CrontabEntryTest {

    @Test
    public void computesNextScheduledDate() throws Exception {
        // At 10:00 today's 14:30 is still ahead; at 14:31 it has passed, so the next day's 14:30
        // follows.
        assertEquals("2026-12-18 14:30", next("30 14 * * *", "2026-12-18 10:00"));
        assertEquals("2026-12-19 14:30", next("30 14 * * *", "2026-12-18 14:31"));
        // From 10:45 the next minute 0 is 11:00; from 23:45 it rolls over to midnight of the next
        // day.
        assertEquals("2026-12-18 11:00", next("0 * * * *", "2026-12-18 10:45"));
        assertEquals("2026-12-19 00:00", next("0 * * * *", "2026-12-18 23:45"));
        // With the hour fixed to 14, the first quarter-hour is 14:00; without it, from 10:20 the
        // next multiple of 15 is 10:30.
        assertEquals("2026-12-18 14:00", next("*/15 14 * * *", "2026-12-18 10:20"));
        assertEquals("2026-12-18 10:30", next("*/15 * * * *", "2026-12-18 10:20"));
        // Saturday: on to Monday's first hour
        assertEquals("2026-12-21 00:00", next("0 * * * 1", "2026-12-19 10:45"));
        // day 31 matches the last day of a shorter month
        assertEquals("2027-02-28 00:00", next("0 0 31 * *", "2027-02-10 08:00"));
    }

    @Test
    public void matchesFields() throws Exception {
        // Every 15 minutes from 9 to 17 on days 1 to 5: 09:45 matches, 09:50 is no multiple of 15,
        // 18:00 is past the hour range, and the 19th falls outside the day range.
        CrontabEntry vEntry = new CrontabEntry("*/15 9-17 * * 1-5");
        assertTrue(vEntry.isMatch(at("2026-12-18 09:45")));
        assertFalse(vEntry.isMatch(at("2026-12-18 09:50")));
        assertFalse(vEntry.isMatch(at("2026-12-18 18:00")));
        assertFalse(vEntry.isMatch(at("2026-12-19 09:45")));
        // Commas list single values: the 15th of month 6 at 12:00 matches.
        assertTrue(new CrontabEntry("0 12 1,15 6 *").isMatch(at("2026-06-15 12:00")));
    }

    @Test
    public void emptyEntryIsNeverDue() throws Exception {
        // "-" in every field matches no time, and the next date is Long.MAX_VALUE - 1
        // milliseconds, far beyond any real date.
        CrontabEntry vEntry = new CrontabEntry("- - - - -");
        assertFalse(vEntry.isMatch(at("2026-12-18 10:00")));
        assertEquals(Long.MAX_VALUE - 1, vEntry.getNextScheduledDate(at("2026-12-18 10:00")).getTimeInMillis());
    }

    @Test
    public void invalidEntriesAreRefused() throws Exception {
        String[] vEntries = { "60 * * * *", "* 24 * * *", "a * * * *", "5-1 * * * *", "*/0 * * * *" };
        for (int i = 0; i < vEntries.length; i++) {
            try {
                new CrontabEntry(vEntries[i]);
                fail(vEntries[i]);
            } catch (CrontabException e) {
                // expected
            }
        }
    }

    /**
     * The 30 seconds put the time inside the minute, not on its boundary, so a next date can only
     * be a later whole minute.
     */
    static Calendar at(String pDate) throws Exception {
        Calendar vDate = new GregorianCalendar();
        vDate.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(pDate));
        vDate.add(Calendar.SECOND, 30);
        return vDate;
    }

    private static String next(String pEntry, String pNow) throws Exception {
        // Formatting to the minute leaves the seconds of the computed date unchecked.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new CrontabEntry(pEntry).getNextScheduledDate(at(pNow)).getTime());
    }
}
