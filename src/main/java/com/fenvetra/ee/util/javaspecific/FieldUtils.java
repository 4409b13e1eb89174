package com.fenvetra.ee.util.javaspecific;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Field lookups on the agent's own classes.
 */
public final class FieldUtils {

    private FieldUtils() {
    }

    /** The fields the class declares, in declaration order. */
    public static List<Field> getFields(Class<?> clazz) {
        return new ArrayList<>(Arrays.asList(clazz.getDeclaredFields()));
    }
}
