package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * What an entry point learns of its request (the request, the invoked target, the endpoint) to name its
 * business transaction. One instance of each kind is kept by a thread's transaction context and is
 * reset before it is used for the next request; each kind clears its own state and then calls this.
 */
public abstract class AbstractTransactionData implements ContextObject {

    public void reset() {
    }
}
