package com.alberia.marathon.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

public class DateUtilTest {

    /** History's weeks run Monday to Sunday: a Sunday belongs to the week of the Monday before it. */
    @Test
    public void sundayClosesTheWeekThatStartedOnMonday() {
        int monday = DateUtil.getWeekOfYear(new GregorianCalendar(2026, Calendar.DECEMBER, 14).getTime());
        int sunday = DateUtil.getWeekOfYear(new GregorianCalendar(2026, Calendar.DECEMBER, 20).getTime());
        int nextMonday = DateUtil.getWeekOfYear(new GregorianCalendar(2026, Calendar.DECEMBER, 21).getTime());
        assertEquals(monday, sunday);
        assertEquals(sunday + 1, nextMonday);
    }

    /** The run's clock shows minutes and seconds, minutes uncapped. */
    @Test
    public void runTimeIsMinutesAndSeconds() {
        assertEquals("00:00", DateUtil.secToTime(0));
        assertEquals("01:05", DateUtil.secToTime(65));
        assertEquals("62:05", DateUtil.secToTime(3725));
    }

    /** Paces and chart labels under a minute keep both digits of their seconds. */
    @Test
    public void splitTimeUnderAMinuteKeepsItsSeconds() {
        assertEquals("00'45''", RunUtil.INSTANCE.getSplitTime(45));
        assertEquals("00'45''", RunUtil.INSTANCE.getSplitTime2(45));
    }

    /** A kilometre's heart rates: samples of 0 (no reading) count in none of max, min and average. */
    @Test
    public void heartRateAverageLeavesOutMissingSamples() {
        assertArrayEquals(new Integer[]{80, 60, 70}, CommonDataUtil.getMaxMinAvg(Arrays.asList(60, 0, 80)));
    }
}
