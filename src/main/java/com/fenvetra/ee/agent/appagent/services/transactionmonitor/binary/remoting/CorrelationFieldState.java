package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting;

/**
 * Per thread: armed when the Thrift reader meets the correlation field, so that the next binary
 * read is taken as the correlation header; disarmed once it is.
 */
class CorrelationFieldState {
    private final ThreadLocal<Boolean> armed = new ThreadLocal<Boolean>();

    CorrelationFieldState(Object owner) {
    }

    boolean isArmed() {
        return Boolean.TRUE.equals(armed.get());
    }

    void arm() {
        armed.set(Boolean.TRUE);
    }

    void disarm() {
        armed.remove();
    }
}
