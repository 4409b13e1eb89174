package com.fenvetra.ee.controller.api.dto;

/** TODO */
public class AccountProfile {
    private boolean dataCollectorsEnabled;
    private boolean informationPointsEnabled;

    public boolean isDataCollectorsEnabled() {
        return dataCollectorsEnabled;
    }

    public boolean isInformationPointsEnabled() {
        return informationPointsEnabled;
    }
}
