package com.fenvetra.ee.agent.commonservices;

import com.fenvetra.ee.events.ResponsePiggyBackObject;

/**
 * Takes the transient sessions that the controller piggy-backs on its responses.
 */
public interface PiggyBackHandler {
    void dispatchTransientOperations(ResponsePiggyBackObject piggyBack);
}
