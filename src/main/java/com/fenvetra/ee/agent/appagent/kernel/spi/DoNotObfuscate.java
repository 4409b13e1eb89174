package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * Marks a class whose names are reached by reflection or JMX and must be kept as written.
 */
public interface DoNotObfuscate {
}
