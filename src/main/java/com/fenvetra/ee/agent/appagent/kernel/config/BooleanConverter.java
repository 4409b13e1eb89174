package com.fenvetra.ee.agent.appagent.kernel.config;

/** Reads a config property as a boolean. */
public class BooleanConverter implements ValueConverter {
    public Object convert(String value) {
        return Boolean.valueOf(value.trim());
    }
}
