package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * The kinds of requests whose snapshots and reports the agent limits, each by its own
 * {@link TypedRequestCounter}.
 */
public interface RequestCounter {

    enum Type {
        SLOW, STALL, ABANDONED, ERROR, DIAGNOSTIC, THROWABLE, HOTSPOT
    }
}
