package com.fenvetra.ee.controller.api.dto;

/** TODO */
public interface ILogAppenderConfig {
    String getPatternForAppender(String appenderName);
}
