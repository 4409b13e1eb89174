package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

/**
 * The names of the application's loggers whose error messages are not taken as errors, from the
 * controller's error configuration.
 */
public final class LoggerNameFilter {

    private static volatile String[] ignoredLoggerNames = new String[0];

    private LoggerNameFilter() {
    }

    public static void setIgnoredLoggerNames(String[] names) {
        ignoredLoggerNames = names == null ? new String[0] : names.clone();
    }

    public static boolean isIgnored(String loggerName) {
        for (String name : ignoredLoggerNames) {
            if (name.equals(loggerName)) {
                return true;
            }
        }
        return false;
    }
}
