package com.fenvetra.ee.controller.api.constants;

/** TODO */
public enum AgentType {
    APP_AGENT, PYTHON_APP_AGENT
}
