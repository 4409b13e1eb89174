package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

/**
 * The end-user-monitoring side of a request: the id that the injected page script reports back
 * with, and the metadata that ties the browser's record to the business transaction.
 */
public interface CorrelationContext {
    String getId();

    boolean isEnabled();

    default boolean isActive() {
        return isEnabled();
    }

    String getCorrelationHeader();

    default String getHeaderValue() {
        return getCorrelationHeader();
    }

    StringBuilder appendTo(StringBuilder builder);

    void markUsed();

    void setSnapshotGuid(String guid, boolean confirmed);

    void setExitCount(int exitCount);
}
