package com.fenvetra.ee.controller.api.dto;

/** The analytics settings of the application. */
public class AnalyticsConfig {
    private LogAnalyticsConfig logAnalyticsConfig;

    public LogAnalyticsConfig getLogAnalyticsConfig() {
        return logAnalyticsConfig;
    }
}
