package com.fenvetra.ee.agent.appagent.services.multiagentmanager;

/**
 * Marks a class whose members the agent reaches by reflection, so that they keep their names.
 */
public interface ReflectionAccess {
}
