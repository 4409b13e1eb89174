package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.util.Clock;

/**
 * A request context scheduled for a call back: when it comes due and the request has not
 * completed, the context is purged as a zombie.
 */
class PurgeContext implements Comparable<PurgeContext> {

    private final TransactionContext entryPoint;
    private final TransactionContext2 content;
    private final long dueTime;

    PurgeContext(TransactionContext entryPoint, TransactionContext2 content, long timeout) {
        this.entryPoint = entryPoint;
        this.content = content;
        this.dueTime = Clock.now() + timeout;
    }

    long getDueTime() {
        return dueTime;
    }

    boolean isDue() {
        return dueTime <= Clock.now();
    }

    void complete() {
        if (!entryPoint.isCompleted()) {
            entryPoint.purgeWithContext(CurrentRequestContext.PurgeReason.ZOMBIE, this);
        }
    }

    String describe() {
        return entryPoint + " of " + content;
    }

    public int compareTo(PurgeContext other) {
        if (dueTime != other.dueTime) {
            return dueTime < other.dueTime ? -1 : 1;
        }
        return Integer.compare(System.identityHashCode(this), System.identityHashCode(other));
    }
}
