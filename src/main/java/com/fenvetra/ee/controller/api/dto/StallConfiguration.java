/*
 * Carries two stall thresholds, an absolute time in seconds and a multiplier; this class lets only
 * the multiplier be changed, so the absolute time stays at its default of 0 unless it is filled in
 * some other way.
 */
package com.fenvetra.ee.controller.api.dto;

/** When a running request counts as stalled. */
public class StallConfiguration {
    private long absoluteTimeInSecs;
    private int btSLAViolationMultiplier;

    public long getAbsoluteTimeInSecs() {
        return absoluteTimeInSecs;
    }

    public int getBtSLAViolationMultiplier() {
        return btSLAViolationMultiplier;
    }

    public void setBtSLAViolationMultiplier(int btSLAViolationMultiplier) {
        this.btSLAViolationMultiplier = btSLAViolationMultiplier;
    }
}
