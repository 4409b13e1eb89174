package com.fenvetra.ee.agent.appagent.kernel.config;

/**
 * Converts the text of a config property to the type that its handler takes.
 */
public interface ValueConverter {
    Object convert(String value);
}
