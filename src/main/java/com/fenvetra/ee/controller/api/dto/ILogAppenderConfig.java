package com.fenvetra.ee.controller.api.dto;

/** The log-analytics settings of the application's log appenders. */
public interface ILogAppenderConfig {
    /** @return the logging framework whose appenders these settings are for */
    String getConfigKey();

    String getPatternForAppender(String appenderName);
}
