package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * How the background reporter hands metric values to its thread: through bounded task queues
 * (circular) or through per-thread accumulators flushed into buckets (bucket).
 */
public enum BackgroundTransactionDataReporterQueueType {
    circular,
    bucket
}
