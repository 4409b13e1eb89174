package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import java.util.Map;

/**
 * Marks the parts of the transaction monitor that count or report errors and metrics for the
 * business transactions. The demarcation of transactions by name (TransactionMonitorBridge) is
 * done by the parts that override these; the others demarcate nothing.
 */
public interface ErrorMonitor {

    default void stop() {
    }

    default String startTransaction(String requestMonitorId, String transactionName, boolean isCallRoot) {
        return null;
    }

    default String startCorrelatedTransaction(String requestMonitorId, String transactionName, boolean isCallRoot) {
        return null;
    }

    default boolean startAsyncTransaction(String exitCallName, String detailString, Map<String, String> properties) {
        return false;
    }

    default boolean addSnapshotProperty(String key, String value) {
        return false;
    }

    default boolean addSnapshotProperties(Map<String, String> properties) {
        return false;
    }

    default boolean endAsyncTransaction(String detailString, Throwable caughtException) {
        return false;
    }

    default boolean endTransaction(String requestMonitorId, boolean isCallRoot) {
        return false;
    }

    default boolean endTransaction(String requestMonitorId, boolean isCallRoot, String errorDetails, Throwable error) {
        return false;
    }

    default void stopTracking(String requestMonitorId) {
    }
}
