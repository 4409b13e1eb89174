package com.fenvetra.ee.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Text forms of timestamps for the agent's log, and conversions of durations.
 */
public final class DateFormatter {

    private DateFormatter() {
    }

    private static String format(String pattern, long time) {
        return new SimpleDateFormat(pattern).format(new Date(time));
    }

    /** The date and time, to the millisecond. */
    public static String formatTimestamp(long time) {
        return format("yyyy-MM-dd HH:mm:ss.SSS", time);
    }

    public static String format(long time) {
        return formatTimestamp(time);
    }

    public static String formatDate(long time) {
        return format("yyyy-MM-dd", time);
    }

    public static String formatTime(long time) {
        return format("HH:mm:ss.SSS", time);
    }

    /** Nanoseconds to milliseconds. */
    public static long toMillis(long nanos) {
        return nanos / 1000000L;
    }

    /** A duration, with a negative one (a clock step backwards) taken as zero. */
    public static long normalize(long duration) {
        return Math.max(0L, duration);
    }
}
