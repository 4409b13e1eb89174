package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

/**
 * The error method of the logger class that the accessor binding matches.
 */
public class CustomLoggerAccessor extends MatcherBaseHook {
}
