package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

/** TODO */
public class SLA {
    private Threshold averageResponseTimeThreshold;

    public Threshold getAverageResponseTimeThreshold() {
        return averageResponseTimeThreshold;
    }
}
