package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.util.logging.AgentLogger;

/**
 * The agent's upload of its metric values; the answer tells whether its configuration changed.
 */
public class MetricRequest2 extends ControllerRequest {
    public static final String CONFIG_CHANGED = "configChanged";

    public MetricRequest2(String host, int port, String path, AgentLogger logger) {
        super(host, port, path, logger);
    }

    public boolean isConfigChanged() {
        return Boolean.parseBoolean(getParameter(CONFIG_CHANGED));
    }
}
