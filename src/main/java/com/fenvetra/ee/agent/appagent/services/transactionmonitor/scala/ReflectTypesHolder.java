package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

/**
 * Each thread's parameter-type array for two-argument reflective calls.
 */
final class ReflectTypesHolder extends ThreadLocal<Class<?>[]> {

    @Override
    protected Class<?>[] initialValue() {
        return new Class<?>[2];
    }
}
