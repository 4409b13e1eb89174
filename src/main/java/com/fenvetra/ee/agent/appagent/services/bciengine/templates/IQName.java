package com.fenvetra.ee.agent.appagent.services.bciengine.templates;

/**
 * A qualified XML name, as the agent reads it without reflection where the name's class offers it.
 */
public interface IQName {

    String getLocalPart();
}
