package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

/**
 * Each thread's argument array for two-argument reflective calls.
 */
final class ReflectValuesHolder extends ThreadLocal<Object[]> {

    @Override
    protected Object[] initialValue() {
        return new Object[2];
    }
}
