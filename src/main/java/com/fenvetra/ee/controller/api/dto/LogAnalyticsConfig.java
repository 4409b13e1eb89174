package com.fenvetra.ee.controller.api.dto;

/** TODO */
public class LogAnalyticsConfig {
    private String logAppenderConfigs;

    public String getLogAppenderConfigs() {
        return logAppenderConfigs;
    }
}
