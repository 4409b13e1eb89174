/*
 * Holds a final timestamp and a collection of data gatherer configurations that can be replaced. A
 * replacement keeps the timestamp from construction, so the timestamp no longer tracks the
 * contents.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ADataGathererConfig;

import java.util.Collection;

/**
 * The data gatherer configurations of a config poll's answer, as of their timestamp.
 */
public class DataGathererConfigs {
    private final long timestamp;
    /**
     * This field is not final, unlike the timestamp, so setDataGathererConfigs can replace it.
     * Nothing stops it from being set to null.
     */
    private Collection<ADataGathererConfig> dataGathererConfigs;

    public DataGathererConfigs(long timestamp, Collection<ADataGathererConfig> dataGathererConfigs) {
        this.timestamp = timestamp;
        this.dataGathererConfigs = dataGathererConfigs;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Collection<ADataGathererConfig> getDataGathererConfigs() {
        return dataGathererConfigs;
    }

    public void setDataGathererConfigs(Collection<ADataGathererConfig> dataGathererConfigs) {
        this.dataGathererConfigs = dataGathererConfigs;
    }
}
