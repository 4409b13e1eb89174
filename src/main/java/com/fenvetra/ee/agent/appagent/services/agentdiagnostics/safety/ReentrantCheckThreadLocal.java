package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

/**
 * Whether the current thread is inside the error handler; false at first.
 */
class ReentrantCheckThreadLocal extends ThreadLocal<Boolean> {

    @Override
    protected Boolean initialValue() {
        return Boolean.FALSE;
    }
}
