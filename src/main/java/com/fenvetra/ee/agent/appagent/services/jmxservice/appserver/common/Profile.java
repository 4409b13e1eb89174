package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

/**
 * An observer of the metrics collected for a JMX rule's attribute.
 */
public interface Profile {
}
