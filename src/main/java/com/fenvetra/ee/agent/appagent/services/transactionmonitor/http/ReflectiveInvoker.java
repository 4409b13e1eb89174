package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

/**
 * Hands a value to a method of an object of the host library, found by reflection.
 */
public interface ReflectiveInvoker {
    void invoke(Object target, String value);
}
