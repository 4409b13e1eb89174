package com.fenvetra.ee.agent.appagent.services.jmxservice;

/**
 * Base of the collectors that read the platform MBeans.
 */
public abstract class BaseJmxCollector {
}
