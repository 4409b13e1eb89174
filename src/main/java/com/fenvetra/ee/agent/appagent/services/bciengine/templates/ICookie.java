package com.fenvetra.ee.agent.appagent.services.bciengine.templates;

/**
 * Marks a request cookie that the agent may hand on as its own type.
 */
public interface ICookie {
}
