package com.fenvetra.ee.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Text forms of exceptions.
 */
public final class ThrowableUtil {

    private ThrowableUtil() {
    }

    /** The throwable's stack trace, with its causes, as printed. */
    public static String getStackTrace(Throwable t) {
        StringWriter out = new StringWriter();
        t.printStackTrace(new PrintWriter(out));
        return out.toString();
    }
}
