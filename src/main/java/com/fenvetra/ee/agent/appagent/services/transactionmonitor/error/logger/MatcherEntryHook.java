package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

/**
 * The error-level logging calls with a throwable of the loggers that the log4j bindings match.
 */
public class MatcherEntryHook extends MatcherBaseHook {
}
