package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;

/**
 * The names of the logger objects of the logging libraries whose calls the message interceptors see.
 */
final class ObjectFormatter {

    private ObjectFormatter() {
    }

    /** A commons-logging log: the name of the logger that it wraps, else its own name. */
    static String formatCommons(Object log) {
        try {
            Object logger = ReflectionUtil.getValue(log, "logger");
            if (logger != null) {
                return nameOf(logger);
            }
        } catch (RuntimeException e) {
            // a log that wraps no logger object is named by itself
        }
        return nameOf(log);
    }

    /** A logback logger: its name. */
    static String formatLogback(Object logger) {
        return nameOf(logger);
    }

    private static String nameOf(Object logger) {
        try {
            Object name = ReflectionUtil.getValue(logger, "name");
            if (name != null) {
                return name.toString();
            }
        } catch (RuntimeException e) {
            // no name: the logger's text
        }
        return String.valueOf(logger);
    }
}
