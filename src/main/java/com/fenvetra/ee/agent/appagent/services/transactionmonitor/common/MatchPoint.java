package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * One piece of request data that a business transaction gathers for its snapshot.
 */
public interface MatchPoint {
}
