package com.fenvetra.ee.util;

import java.util.Calendar;

/**
 * Wall-clock arithmetic on millisecond timestamps.
 */
public final class TimeUtils {

    private TimeUtils() {
    }

    public static long currentTime() {
        return Clock.now();
    }

    /** The minute of the hour of the timestamp, in the local time zone. */
    public static int getMinute(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        return c.get(Calendar.MINUTE);
    }

    /** The timestamp with its minute set and its seconds and milliseconds cleared. */
    public static long withMinute(long time, int minute) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }
}
