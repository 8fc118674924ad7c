/*
 * Plain JUnit tests, with no Android runtime, of DateUtil's day difference, date comparison and
 * time formatting. Unparsable input yields 0 rather than an exception.
 */
package com.mobie.lib_tool.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.TimeZone;

public class DateUtilTest {
    private static final String F = "yyyy-MM-dd HH:mm";

    @Test
    public void dateDiffCountsWholeDaysAndAnythingUnderADayAsOne() {
        assertEquals(1, DateUtil.dateDiff("2024-01-01 00:00", "2024-01-01 05:00", F));
        assertEquals(1, DateUtil.dateDiff("2024-01-01 05:00", "2024-01-01 00:00", F));
        assertEquals(1, DateUtil.dateDiff("2024-01-01 00:00", "2024-01-02 12:00", F));
        assertEquals(2, DateUtil.dateDiff("2024-01-01 00:00", "2024-01-03 00:00", F));
        assertEquals(0, DateUtil.dateDiff("2024-01-02 06:00", "2024-01-01 00:00", F));
        assertEquals(0, DateUtil.dateDiff("soon", "2024-01-01 00:00", F));
    }

    @Test
    public void compareDateOrdersTimesOnTheTwentyFourHourClock() {
        assertTrue(DateUtil.compareDate("2024-01-01 12:30:00", "2024-01-01 11:00:00") > 0);
        assertTrue(DateUtil.compareDate("2024-01-01 09:00:00", "2024-01-01 13:00:00") < 0);
        assertEquals(0, DateUtil.compareDate("2024-01-01 10:00:00", "2024-01-01 10:00:00"));
        assertEquals(0, DateUtil.compareDate("later", "2024-01-01 10:00:00"));
    }

    @Test
    public void timesPrintAsHoursMinutesSecondsAndSecondStampsAsDays() {
        assertEquals("01:02:03", DateUtil.timeToString(3_723_000));
        // 90_059_000 ms is 25 h 0 min 59 s; hours do not wrap at 24.
        assertEquals("25:00:59", DateUtil.timeToString(90_059_000));
        TimeZone zone = TimeZone.getDefault();
        // With UTC as the zone, 1700000000 seconds falls on 2023-11-14; the original zone is
        // restored in finally.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            assertEquals("2023-11-14", DateUtil.timeStamp2Date("1700000000"));
            assertEquals("", DateUtil.timeStamp2Date("null"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
