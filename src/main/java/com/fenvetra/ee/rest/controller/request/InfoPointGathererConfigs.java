/*
 * Holds a final timestamp and a list of information point gatherer configurations that can be
 * replaced. Replacing the list leaves the timestamp as it was at construction.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.InfoPointGathererConfig;

import java.util.List;

/**
 * The information point gatherer configurations of a config poll's answer, as of their timestamp.
 */
public class InfoPointGathererConfigs {
    private final long timestamp;
    /**
     * This field can be replaced through the setter and can be null. The list is stored and
     * returned as the same object, not a copy.
     */
    private List<InfoPointGathererConfig> infoPointGathererConfigs;

    public InfoPointGathererConfigs(long timestamp, List<InfoPointGathererConfig> infoPointGathererConfigs) {
        this.timestamp = timestamp;
        this.infoPointGathererConfigs = infoPointGathererConfigs;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public List<InfoPointGathererConfig> getInfoPointGathererConfigs() {
        return infoPointGathererConfigs;
    }

    public void setInfoPointGathererConfigs(List<InfoPointGathererConfig> infoPointGathererConfigs) {
        this.infoPointGathererConfigs = infoPointGathererConfigs;
    }
}
