package com.fenvetra.ee.agent.appagent.services.multiagentmanager;

/**
 * Edits the agent configuration XML that the managed agents get, one line at a time.
 */
public interface XmlEditor {

    String edit(String line);
}
