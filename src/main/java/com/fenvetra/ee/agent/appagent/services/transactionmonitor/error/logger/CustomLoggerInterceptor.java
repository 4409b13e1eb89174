package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

/**
 * The error-level calls of the loggers that implement the logging interface of the interface bindings.
 */
public class CustomLoggerInterceptor extends MatcherBaseHook {
}
