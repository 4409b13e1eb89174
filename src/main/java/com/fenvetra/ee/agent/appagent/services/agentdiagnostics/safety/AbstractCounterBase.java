package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

/**
 * Counters kept per index, such as per interceptor id, up to a capacity.
 */
abstract class AbstractCounterBase {

    public abstract short capacity();

    public abstract boolean isOverThreshold(int index);

    public boolean isInRange(int index) {
        return index >= 0 && index < capacity();
    }
}
