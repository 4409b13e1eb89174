package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorDetails;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;

import java.util.Collection;

/**
 * A request segment held back until its errors have their ids, with the number of sends it
 * has waited.
 */
class PendingSnapshot {

    final RequestSegmentData requestSegment;
    final Collection<ErrorDetails> errorDetails;
    final String requestId;
    int age;

    PendingSnapshot(RequestSegmentData requestSegment, Collection<ErrorDetails> errorDetails, String requestId) {
        this.requestSegment = requestSegment;
        this.errorDetails = errorDetails;
        this.requestId = requestId;
    }

    void prepare() {
        age++;
    }
}
