package com.fenvetra.ee.controller.api.dto;

/** The log-analytics settings of the application's log appenders. */
public interface ILogAppenderConfig {
    String getPatternForAppender(String appenderName);
}
