package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

/**
 * The error-level logging calls with a throwable of the commons-logging loggers that the bindings match.
 */
public class MatcherEntryPostHook extends MatcherBaseHook {
}
