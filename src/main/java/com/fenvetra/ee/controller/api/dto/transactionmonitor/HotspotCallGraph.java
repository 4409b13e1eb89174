package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import java.util.Map;

/** TODO */
public class HotspotCallGraph {
    private String[] endTimes;
    private String[] startTimes;
    private Map transformationIdDetails;

    public String[] getEndTimes() {
        return endTimes;
    }

    public String[] getStartTimes() {
        return startTimes;
    }

    public Map getTransformationIdDetails() {
        return transformationIdDetails;
    }
}
