package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

/** A threshold of a business transaction: warning and critical values, or a percentage. */
public class Threshold {
    private long warningThreshold;
    private long criticalThreshold;
    private int percentageThreshold;

    public long getWarningThreshold() {
        return warningThreshold;
    }

    public long getCriticalThreshold() {
        return criticalThreshold;
    }

    public int getPercentageThreshold() {
        return percentageThreshold;
    }
}
