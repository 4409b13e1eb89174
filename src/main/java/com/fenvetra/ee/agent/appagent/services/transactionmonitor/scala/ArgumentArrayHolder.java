package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

/**
 * Each thread's argument array for one-argument reflective calls.
 */
final class ArgumentArrayHolder extends ThreadLocal<Object[]> {

    @Override
    protected Object[] initialValue() {
        return new Object[1];
    }
}
