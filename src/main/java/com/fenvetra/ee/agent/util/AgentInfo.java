package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.PropertyUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * The identity of this agent, as event details.
 */
public final class AgentInfo {

    private AgentInfo() {
    }

    /** The details that name the agent: its node name. */
    public static Map<String, String> getAgentId() {
        Map<String, String> details = new HashMap<String, String>();
        details.put("agentNode", PropertyUtil.resolveNodeName());
        return details;
    }
}
