package com.fenvetra.ee.agent.appagent.services.jmxservice;

/**
 * A collector that takes the JMX service's property changes.
 */
public interface ConfigurableCollector extends ServiceComponent {
}
