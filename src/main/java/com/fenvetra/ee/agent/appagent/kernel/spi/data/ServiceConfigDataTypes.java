package com.fenvetra.ee.agent.appagent.kernel.spi.data;

/**
 * The form of a service's configuration data in the agent XML file.
 */
public enum ServiceConfigDataTypes {
    XML, TEXT
}
