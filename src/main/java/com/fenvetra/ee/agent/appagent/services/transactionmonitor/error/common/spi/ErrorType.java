package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi;

/**
 * How an error was seen: as a thrown exception, or as a logged message with a stack trace.
 */
public enum ErrorType {
    THROWABLE,
    STACK_TRACE
}
