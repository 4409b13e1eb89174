package com.fenvetra.ee.agent.appagent.kernel.config.xml;

/**
 * The base of the agent's configuration managers.
 */
public abstract class AbstractConfigManager {
}
