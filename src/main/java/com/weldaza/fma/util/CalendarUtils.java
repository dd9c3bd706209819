/*
 * Moves a Calendar to midnight at the start of its own day, in the calendar's own time zone; for
 * example, 14:35:12.250 becomes 00:00:00.000.
 */
package com.weldaza.fma.util;

import java.util.Calendar;

public class CalendarUtils {

    public static void clearTime(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }
}
