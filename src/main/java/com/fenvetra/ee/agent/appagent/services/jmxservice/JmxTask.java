package com.fenvetra.ee.agent.appagent.services.jmxservice;

/**
 * A collection that the JMX service runs on its poll interval.
 */
public interface JmxTask {

    void collect();
}
