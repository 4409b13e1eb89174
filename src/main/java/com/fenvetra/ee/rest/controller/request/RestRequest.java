package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.controller.api.dto.RawMetricIdentifier;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The callback of a metric registration: what the agent registers and what it is told back.
 */
public interface RestRequest {
    void onMetricIdentifiers(List<RawMetricIdentifier> metricIdentifiers, AgentType agentType);

    void onNodeIdChanged(String uniqueGlobalAgentID);

    Map<String, String> getDefaultProperties();

    boolean isEnabled();

    Set<String> getTrackedNames();

    int getCount();

    String getVersion();

    long getTimestamp();
}
