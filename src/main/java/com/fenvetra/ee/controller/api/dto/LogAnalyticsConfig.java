package com.fenvetra.ee.controller.api.dto;

/** TODO */
public class LogAnalyticsConfig {
    private ILogAppenderConfig[] logAppenderConfigs;

    public ILogAppenderConfig[] getLogAppenderConfigs() {
        return logAppenderConfigs;
    }
}
