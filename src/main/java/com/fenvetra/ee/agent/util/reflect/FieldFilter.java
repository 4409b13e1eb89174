package com.fenvetra.ee.agent.util.reflect;

import java.lang.reflect.Field;

/**
 * Chooses the fields that a reflective field search follows.
 */
public interface FieldFilter {

    boolean accept(Field field);
}
