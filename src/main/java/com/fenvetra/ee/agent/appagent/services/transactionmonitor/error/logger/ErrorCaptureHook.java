package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

/**
 * The error-level logging calls with a throwable of the loggers of the class-prefix bindings.
 */
public class ErrorCaptureHook extends MatcherBaseHook {
}
