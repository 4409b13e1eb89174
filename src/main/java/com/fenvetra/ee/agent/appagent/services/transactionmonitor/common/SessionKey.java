package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * The key under which a continued transaction's session is kept until its segments end.
 */
public interface SessionKey {
}
