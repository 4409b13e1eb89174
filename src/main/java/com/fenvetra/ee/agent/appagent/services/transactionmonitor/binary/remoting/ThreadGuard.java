package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting;

/**
 * A per-thread switch: on once an incoming Thrift call has carried a correlation header, until the
 * call's entry point ends.
 */
class ThreadGuard {
    private final ThreadLocal<Boolean> active = new ThreadLocal<Boolean>();

    ThreadGuard(Object owner) {
    }

    boolean isActive() {
        return Boolean.TRUE.equals(active.get());
    }

    void activate() {
        active.set(Boolean.TRUE);
    }

    void reset() {
        active.remove();
    }
}
