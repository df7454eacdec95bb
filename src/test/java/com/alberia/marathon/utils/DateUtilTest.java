package com.alberia.marathon.utils;

import static org.junit.Assert.assertEquals;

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
}
