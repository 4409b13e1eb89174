package com.fenvetra.ee.util;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorDetails;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Writes an error as the name/value details of the diagnostic data that carries its stack
 * trace: its message, its full text (the exception with its trace), where it was raised and
 * what it was reported against.
 */
public class StackTraceSerializer {

    public Map<String, String> serialize(ErrorDetails error) {
        Map<String, String> details = new LinkedHashMap<String, String>();
        put(details, "message", error.getMessage());
        put(details, "stackTrace", error.getDetail());
        put(details, "source", error.getSource());
        put(details, "target", error.getTarget());
        details.put("count", String.valueOf(error.getCount()));
        return details;
    }

    private static void put(Map<String, String> details, String name, String value) {
        if (value != null) {
            details.put(name, value);
        }
    }
}
