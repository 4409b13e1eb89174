package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * One condition on a call: the value it reads (a parameter by index or the return value, then
 * an optional path of getters or fields) and the match that the value must meet.
 */
public class MatchCriterion {
    private final int paramIndex;
    private final boolean returnValue;
    private final String[] accessPath;
    private final StringMatch match;

    public MatchCriterion(int paramIndex, boolean returnValue, String[] accessPath, StringMatch match) {
        this.paramIndex = paramIndex;
        this.returnValue = returnValue;
        this.accessPath = accessPath;
        this.match = match;
    }

    public int getParamIndex() {
        return paramIndex;
    }

    public boolean isReturnValue() {
        return returnValue;
    }

    public String[] getAccessPath() {
        return accessPath;
    }

    public StringMatch getMatch() {
        return match;
    }
}
