package com.fenvetra.ee.agent.appagent.services.bciengine.templates;

/**
 * Marks a servlet request whose accessors the agent reads directly.
 */
public interface IHttpServletRequest {
}
