package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * A request context that the agent may drop before its request ends, with the reason why.
 */
public interface CurrentRequestContext {

    public enum PurgeReason {
        ZOMBIE,
        OVERFLOW,
        invalidAffinity
    }

    public void purge(PurgeReason reason);
}
