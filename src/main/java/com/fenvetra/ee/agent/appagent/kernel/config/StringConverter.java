package com.fenvetra.ee.agent.appagent.kernel.config;

/** Hands a config property's text on as it is. */
public class StringConverter implements ValueConverter {
    public Object convert(String value) {
        return value;
    }
}
