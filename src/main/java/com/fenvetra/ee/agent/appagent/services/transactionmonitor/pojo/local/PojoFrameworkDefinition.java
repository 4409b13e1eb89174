package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.local;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * One local POJO framework: its key and the entry points (POJO match points local to the agent)
 * that it contributes.
 */
public class PojoFrameworkDefinition {
    private final String key;
    private final List<CustomMatchPointDefinition> matchPointDefinitions = new ArrayList<CustomMatchPointDefinition>();

    public PojoFrameworkDefinition(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public List<CustomMatchPointDefinition> getMatchPointDefinitions() {
        return matchPointDefinitions;
    }
}
