package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

/**
 * An error reported to the error manager: the logger that reported it and the exception class.
 */
public class ErrorInfo {

    private final String loggerName;

    private final String exceptionClass;

    public ErrorInfo(String loggerName, String exceptionClass) {
        this.loggerName = loggerName;
        this.exceptionClass = exceptionClass;
    }

    public String getLoggerName() {
        return loggerName;
    }

    public String getExceptionClass() {
        return exceptionClass;
    }
}
