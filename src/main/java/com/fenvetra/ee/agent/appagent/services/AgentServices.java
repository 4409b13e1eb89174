package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * The services' shared state: the settings that a thread context takes when none are pinned to it.
 */
public class AgentServices {

    private static final Logger LOG = Logger.getLogger(AgentServices.class);
    private static final AgentServices INSTANCE = new AgentServices();

    private final AgentSettings defaultSettings = new AgentSettings(false, false, true);

    public static AgentServices getInstance() {
        return INSTANCE;
    }

    public static Logger getLogger() {
        return LOG;
    }

    /** @return a new instance of the services' own service, the instrumentation service */
    public static InstrumentationService getManagedService() {
        return new InstrumentationService();
    }

    public AgentSettings getDefaultSettings() {
        return defaultSettings;
    }
}
