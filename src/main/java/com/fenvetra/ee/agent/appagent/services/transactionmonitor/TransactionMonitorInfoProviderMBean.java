/*
 * Declares the transaction monitor's settings, limits and live counts that the agent exposes
 * through JMX. Under the standard MBean naming rules, each get or is method becomes a read-only
 * attribute named after it. setDetailMode paired with isDetailMode makes DetailMode the one
 * attribute a JMX client can change.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/** The transaction monitor's settings and counters that the agent shows as an MBean. */
public interface TransactionMonitorInfoProviderMBean {
    boolean isDisabled();

    boolean isPaused();

    boolean isBTLockdownInEffect();

    boolean isEnableOnReceiveCorrelation();

    boolean isEnableCompletionListenerCorrelation();

    boolean isCollectUserDataSync();

    boolean isEnableDefaultHTTPErrorCode();

    boolean isCaptureErrorURLs();

    boolean isBTCPUMonitoringEnabled();

    int getMinLoadForDiagnosticSessionEvaluation();

    int getMinSlowRequestCaptureTime();

    boolean isFallBackToWebServiceUri();

    boolean isUseOldServletSplitOnGetParameterRule();

    int getMaxDataGatherer();

    int getMaxDataLengthPerGatherer();

    int getMaxDataPointsPerGatherer();

    int getMaxPreparedStatementGlobalCacheSize();

    int getMinARTToCaptureBTCPU();

    int getHttpBackendResolutionFirstNSegments();

    int getHttpBackendResolutionLastNSegments();

    int getNumberOfInflightTransactions();

    int getMaxDiscoveredBackends();

    boolean isEnableEueCorrelationForPartialSnapshot();

    int getMaxLogMessagesPerSnapshot();

    boolean isCorrelationSplitDisabled();

    boolean isAxis2TransportCorrelationEnabled();

    boolean isIgnoreExitCallOnReEntry();

    boolean isPoolableHashMapEnabled();

    boolean isSaveAllExitCalls();

    int getMaxDeferredExitCallCount();

    boolean isEnableSoapHeaderCorrelation();

    boolean isEnableXmlIdentification();

    boolean isEnableJsonIdentification();

    boolean isGroupUnmonitoredBackends();

    long getDeleteOrphanedCRCsAfter();

    boolean isLocalOnlySQLCache();

    boolean isSpringIntegrationEntryPointDetectionEnabled();

    int getMaxMetricNameLength();

    boolean isNumMaxCorrelationHeaderSizeWarningsHit();

    int getMaxCorrelationHeaderSize();

    boolean isDevMode();

    int getCurrentServiceEndPoints();

    boolean isPercentileMetricsEnabled();

    int getTransactionLimit();

    /**
     * Paired with isDetailMode below; this is the only setter in the interface, so it is the only
     * write a JMX client can make.
     */
    void setDetailMode(boolean val);

    boolean isDetailMode();

    int getNumberOfStartedTransactions();

    int getNumberOfContinuingTransactions();

    /**
     * Typed as a String, like getCountsByTransaction, so a generic JMX console can show it as one
     * value without custom types.
     */
    String getInflightTransactionNames();

    String getCountsByTransaction();
}
