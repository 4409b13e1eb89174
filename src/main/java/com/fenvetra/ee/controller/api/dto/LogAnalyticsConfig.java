package com.fenvetra.ee.controller.api.dto;

/** The log-analytics settings of the application. */
public class LogAnalyticsConfig {
    private ILogAppenderConfig[] logAppenderConfigs;

    public ILogAppenderConfig[] getLogAppenderConfigs() {
        return logAppenderConfigs;
    }
}
