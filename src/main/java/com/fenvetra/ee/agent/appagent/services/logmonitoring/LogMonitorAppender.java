package com.fenvetra.ee.agent.appagent.services.logmonitoring;

/**
 * The log monitor's appender, which the instrumentation service makes.
 */
public interface LogMonitorAppender {
}
