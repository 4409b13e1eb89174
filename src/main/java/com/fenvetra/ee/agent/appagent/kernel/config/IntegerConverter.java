package com.fenvetra.ee.agent.appagent.kernel.config;

/** Reads a config property as an integer. */
public class IntegerConverter implements ValueConverter {
    public Object convert(String value) {
        return Integer.valueOf(value.trim());
    }
}
