package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

/** The service levels of a business transaction. */
public class SLA {
    private Threshold averageResponseTimeThreshold;

    public Threshold getAverageResponseTimeThreshold() {
        return averageResponseTimeThreshold;
    }
}
