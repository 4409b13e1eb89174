package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * Base of what a request gathers for its business transaction (request data, invoked target,
 * endpoint information, names): pooled objects that are reset before they serve another request.
 */
public abstract class AbstractTransactionData {

    /**
     * Clears what was gathered for the last request; subclasses clear their own state and call
     * this one.
     */
    public void reset() {
    }
}
