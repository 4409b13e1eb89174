package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;

/**
 * Writes an injected EUM value into a response-side object, between the prefix and the suffix that
 * surround it there.
 */
abstract class AbstractFieldWriter<T> {

    public abstract void write(Object target, String value) throws ReflectionException2;

    public abstract T transform(String value) throws ReflectionException2;

    public abstract String getPrefix();

    public abstract String getSuffix();
}
