package com.fenvetra.ee.agent.appagent.services.objectmonitor.config;

/** What an object-monitor configuration entry configures. */
public class ConfigurationInfo {

    /** The kinds of monitored objects that the controller configures. */
    public enum Type {
        MEMORY_STRUCTURE
    }
}
