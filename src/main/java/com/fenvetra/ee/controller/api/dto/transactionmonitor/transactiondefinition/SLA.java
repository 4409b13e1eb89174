package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

/** TODO */
public class SLA {
    private long averageResponseTimeThreshold;

    public long getAverageResponseTimeThreshold() {
        return averageResponseTimeThreshold;
    }
}
