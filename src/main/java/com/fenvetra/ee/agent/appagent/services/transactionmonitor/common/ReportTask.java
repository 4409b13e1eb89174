package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;

/**
 * One metric value waiting in a reporter queue for its aggregator; the thread that made it may
 * take it back for reuse once it is reported.
 */
abstract class ReportTask {

    private final Thread thread;
    private long value;
    private MetricAggregator aggregator;

    ReportTask(Thread thread) {
        this.thread = thread;
    }

    void init(long value, MetricAggregator aggregator) {
        this.value = value;
        this.aggregator = aggregator;
    }

    /** Adds the value to its aggregator; runs on the reporter's thread. */
    void report() {
        aggregator.add(value);
    }

    Thread getThread() {
        return thread;
    }
}
