package com.fenvetra.ee.controller.api.constants;

/** The kinds of agents. */
public enum AgentType {
    APP_AGENT, PYTHON_APP_AGENT
}
