package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

/**
 * The string that the current thread's HTTP request recorded for the error rules, held until the
 * request ends.
 */
public class HttpTransactionState {
    private static final ThreadLocal<String> current = new ThreadLocal<String>();

    public static String get() {
        return current.get();
    }

    public static void set(String value) {
        current.set(value);
    }

    public static void setPath(String path) {
        set(path);
    }

    public static String getResponseBody() {
        return get();
    }

    public static void clear() {
        current.remove();
    }
}
