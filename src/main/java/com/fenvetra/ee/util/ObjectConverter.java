package com.fenvetra.ee.util;

/**
 * Converts a value of the instrumented application into the text that the agent reports: the
 * empty string for null, the value's own text otherwise.
 */
public final class ObjectConverter extends BaseConverter<Object> {

    private static final ObjectConverter INSTANCE = new ObjectConverter();

    private ObjectConverter() {
        super(Object.class);
    }

    public static ObjectConverter getInstance() {
        return INSTANCE;
    }

    @Override
    public String convert(Object value) {
        return value == null ? "" : value.toString();
    }
}
