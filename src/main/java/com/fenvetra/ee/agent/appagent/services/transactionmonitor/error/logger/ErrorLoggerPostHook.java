package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

/**
 * The error-level logging calls with a throwable of the loggers of the log-type bindings.
 */
public class ErrorLoggerPostHook extends MatcherBaseHook {
}
