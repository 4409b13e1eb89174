package com.fenvetra.ee.agent.commonservices.metricgeneration.metrics;

/**
 * The outcome of one upload of metric values: how many were sent and how many the controller confirmed.
 */
public class MetricSendResult {
    private final int sentCount;
    private final int confirmedCount;
    private final Throwable failure;

    public MetricSendResult(int sentCount, int confirmedCount, Throwable failure) {
        this.sentCount = sentCount;
        this.confirmedCount = confirmedCount;
        this.failure = failure;
    }

    public boolean isSuccess() {
        return failure == null;
    }

    public String getConfirmationSummary() {
        return confirmedCount + " of " + sentCount + " metric values confirmed";
    }

    public String getSummary() {
        return failure == null ? getConfirmationSummary()
                : "sending " + sentCount + " metric values failed: " + failure;
    }
}
