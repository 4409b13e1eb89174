package com.fenvetra.ee.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The agent's source of time.
 */
public final class Clock {

    private Clock() {
    }

    /** Milliseconds since the epoch. */
    public static long now() {
        return System.currentTimeMillis();
    }

    public static long currentTimeMillis() {
        return now();
    }

    public static long currentTime() {
        return now();
    }

    public static long nanoTime() {
        return System.nanoTime();
    }

    /** The current time as yyyy-MM-dd HH:mm:ss.SSS. */
    public static String timestamp() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(now()));
    }
}
