package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

import com.fenvetra.ee.agent.util.reflect.FieldFilter;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * The fields that the request-parameter search follows: the instance fields that hold objects.
 */
public class DefaultFieldFilter implements FieldFilter {

    public boolean accept(Field field) {
        return !Modifier.isStatic(field.getModifiers()) && !field.isSynthetic() && !field.getType().isPrimitive();
    }
}
