package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere;

/**
 * A tool that writes a JMX configuration file for an application server.
 */
public interface ConfigGenerator {

  void generate();
}
