package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;

/**
 * The report task of one measured value; the thread is null when the task is not reused.
 */
class MetricReportTask extends ReportTask {

    MetricReportTask(long value, MetricAggregator aggregator, Thread thread) {
        super(thread);
        init(value, aggregator);
    }
}
