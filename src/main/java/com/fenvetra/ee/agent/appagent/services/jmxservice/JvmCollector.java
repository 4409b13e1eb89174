package com.fenvetra.ee.agent.appagent.services.jmxservice;

/**
 * Collects the JVM's own metrics on the poll interval.
 */
public interface JvmCollector extends JmxTask {
}
