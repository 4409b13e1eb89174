package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting;

/**
 * Keeps the correlation header from being written twice into one outgoing Thrift message: the
 * writer releases it once the header is out, and a new message clears it.
 */
class RecursionGuard {
    private final ThreadLocal<Boolean> written = new ThreadLocal<Boolean>();

    RecursionGuard(Object owner) {
    }

    /** True once the header of the current message has been written on this thread. */
    boolean isActive() {
        return Boolean.TRUE.equals(written.get());
    }

    void release() {
        written.set(Boolean.TRUE);
    }

    void clear() {
        written.remove();
    }
}
