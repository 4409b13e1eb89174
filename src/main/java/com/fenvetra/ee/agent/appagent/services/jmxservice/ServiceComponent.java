package com.fenvetra.ee.agent.appagent.services.jmxservice;

import java.util.Map;

/**
 * A part of the JMX service that takes property changes and is stopped with the service.
 */
public interface ServiceComponent {

    void updateConfig(Map<String, String> config);

    void stop();
}
