package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

/**
 * Each thread's parameter-type array for one-argument reflective calls.
 */
final class ParameterTypeArrayHolder extends ThreadLocal<Class<?>[]> {

    @Override
    protected Class<?>[] initialValue() {
        return new Class<?>[1];
    }
}
