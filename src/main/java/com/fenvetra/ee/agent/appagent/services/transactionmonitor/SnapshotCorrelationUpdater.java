package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Once a task that a transaction handed to another thread ended, gives the hand-off exit call in the
 * handing transaction's snapshot the time that the continued segment ran.
 */
public final class SnapshotCorrelationUpdater {

    private SnapshotCorrelationUpdater() {
    }

    public static void update(Logger logger, TransactionInfo trackingInfo, TransactionContext4 continued,
                              TransactionMonitor transactionMonitor) {
        SnapshotExitCall exitCall = trackingInfo.getExitCall();
        if (exitCall == null || !exitCall.isValid() || continued == null) {
            return;
        }
        int elapsed = (int) Math.max(0L, Clock.now() - continued.getStartTime());
        exitCall.setTimeTakenInMillis(elapsed);
        if (logger.isDebugEnabled()) {
            logger.debug("Continued segment of " + trackingInfo.getLabel() + " ran " + elapsed + " ms");
        }
    }

    /**
     * The average async processing time metric of the transaction that the info continues: created
     * the first time, labelled with the info's start time (the age of the metric is read from it).
     */
    public static AverageAsyncProcessingTimeMetric findAsyncProcessingTimeMetric(TransactionContext4 transaction, TransactionInfo info,
                                                                               Logger log, TransactionMonitor settings,
                                                                               TransactionMonitorAgentService service) {
        if (info == null || info == TransactionInfo.EMPTY) {
            return null;
        }
        AverageAsyncProcessingTimeMetric metric = info.getEntryMatch();
        if (metric == null) {
            metric = new AverageAsyncProcessingTimeMetric(Clock.now(), String.valueOf(info.getStartTimestamp()),
                    settings.getConfigurationChannel());
            info.setEntryMatch(metric);
            if (log.isDebugEnabled()) {
                log.debug("Async processing time metric created for " + info);
            }
        }
        return metric;
    }

    /**
     * The end-to-end latency collector of the transaction that the info continues: the correlation
     * manager's entry of the transaction, taken the first time when the transaction is tracked.
     */
    public static EndToEndLatencyCollector findEndToEndLatencyCollector(boolean tracked, TransactionContext4 transaction,
                                                                       TransactionInfo info, Logger log,
                                                                       AsyncTransactionConfigService correlationManager) {
        if (info == null || info == TransactionInfo.EMPTY) {
            return null;
        }
        EndToEndLatencyCollector collector = info.getExitMatch();
        if (collector == null && tracked && correlationManager != null) {
            collector = correlationManager.getOrCreateEntry(transaction);
            info.setExitMatch(collector);
            if (log.isDebugEnabled()) {
                log.debug("End-to-end latency collector bound to " + info);
            }
        }
        return collector;
    }

    /** Marks now as the latest end of the info's async processing and end-to-end metrics. */
    public static void updateCorrelation(TransactionInfo info) {
        long now = Clock.now();
        if (info.getEntryMatch() != null) {
            info.getEntryMatch().updateEndTime(now);
        }
        if (info.getExitMatch() != null) {
            info.getExitMatch().updateEndTime(now);
        }
    }
}
