/*
 * Holds two read-only account flags, for data collectors and for information points; no setter is
 * shown, so each stays false unless something else fills it.
 */
package com.fenvetra.ee.controller.api.dto;

/** The features of the account. */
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
