package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.BoxedInt;
import com.fenvetra.ee.util.javaspecific.BoundedMap;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

/**
 * Provides metrics from the transaction monitor by implementing an MBean interface
 * or by implementing the {@link TransactionMonitorInfoSource} interface.
 */
public class TransactionMonitorInfoProvider extends AgentService implements TransactionMonitorInfoProviderMBean, TransactionMonitorInfoSource {

    /**
     * number of transaction started during this reporting period
     */
    private volatile int numStartedTransactions;

    /**
     * number of transactions continued during this reporting period
     */
    private volatile int numContinuingTransactions;

    /**
     * true if detail information about transactions should be collected.
     * False otherwise
     */
    private volatile boolean detailMode;

    /**
     * Detail information collected about transactions
     */
    private volatile ConcurrentMap<String, BoxedInt> mapOfCountsByTransaction;

    /**
     * The transaction monitor instance from which to extract information.
     */
    private final TransactionMonitor transactionMonitor;
    private static final String[] decodedStrings;

    static {
        String[] strings = new String[3];
        char[] chars0 = "".toCharArray();
        for (int i = 0, len = (chars0.length); i < len; i++)
            chars0[i] ^= switch (i % 5) {
                case 0 -> 85;
                case 1 -> 107;
                case 2 -> 84;
                case 3 -> 72;
                default -> 111;
            };
        strings[0] = new String(chars0).intern();
        char[] chars1 = "".toCharArray();
        for (int i = 0, len = (chars1.length); i < len; i++)
            chars1[i] ^= switch (i % 5) {
                case 0 -> 85;
                case 1 -> 107;
                case 2 -> 84;
                case 3 -> 72;
                default -> 111;
            };
        strings[1] = new String(chars1).intern();
        char[] chars2 = "".toCharArray();
        for (int i = 0, len = (chars2.length); i < len; i++)
            chars2[i] ^= switch (i % 5) {
                case 0 -> 85;
                case 1 -> 107;
                case 2 -> 84;
                case 3 -> 72;
                default -> 111;
            };
        strings[2] = new String(chars2).intern();
        decodedStrings = strings;
    }

    /**
     *
     * @param logger the logger for this service
     * @param transactionMonitor The transaction monitor instance from which to extract information.
     */
    TransactionMonitorInfoProvider(Logger logger, TransactionMonitor transactionMonitor) {
        super(logger);
        this.transactionMonitor = transactionMonitor;
    }

    /**
     *
     * @return MBean type name
     */
    @Override
    protected String getMBeanTypeName() {
        return decodedStrings[2];
    }

    /**
     *
     * @param count transactions since last period
     */
    public void incrementNumberOfStartedTransactions(int count) {
        this.numStartedTransactions += count;
    }

    /**
     * @param count transactions continued since last period
     */
    public void incrementNumberOfContinuingTransactions(int count) {
        this.numContinuingTransactions += count;
    }

    /**
     *
     * @return true if Transaction Monitor is disabled
     */
    public boolean isDisabled() {
        return transactionMonitor.isDisabled();
    }

    /**
     *
     * @return true if Transaction Monitor is paused
     */
    public boolean isPaused() {
        return transactionMonitor.isPaused();
    }

    /**
     *
     * @return true if BT lockdown is in effect
     */
    public boolean isBTLockdownInEffect() {
        return transactionMonitor.isBTLockdownInEffect();
    }

    /**
     *
     * @return true if correlation based on on receive is enabled
     */
    public boolean isEnableOnReceiveCorrelation() {
        return transactionMonitor.isEnableOnReceiveCorrelation();
    }

    /**
     *
     * @return true if correlation based on completion listener is enabled
     */
    public boolean isEnableCompletionListenerCorrelation() {
        return transactionMonitor.isEnableCompletionListenerCorrelation();
    }

    /**
     *
     * @return true if user data is always collected synchronously
     */
    public boolean isCollectUserDataSync() {
        return transactionMonitor.isCollectUserDataSync();
    }

    /**
     * @return true if http error code is returned by default
     */
    public boolean isEnableDefaultHTTPErrorCode() {
        return transactionMonitor.isEnableDefaultHTTPErrorCode();
    }

    /**
     * @return true if the Transaction Monitor captures error URLs
     */
    public boolean isCaptureErrorURLs() {
        return transactionMonitor.isCaptureErrorURLs();
    }

    /**
     * @return true if BT CPU monitoring is enabled
     */
    public boolean isBTCPUMonitoringEnabled() {
        return transactionMonitor.isBTCPUMonitoringEnabled();
    }

    /**
     * @return the minimum load threashold for diagnostic evaluation
     */
    public int getMinLoadForDiagnosticSessionEvaluation() {
        return transactionMonitor.getMinLoadForDiagnosticSessionEvaluation();
    }

    /**
     * @return the minimum average response time of a correlation group before it can be considered to be slow
     */
    public int getMinSlowRequestCaptureTime() {
        return transactionMonitor.getMinSlowRequestCaptureTime();
    }

    /**
     * @return true if fall back to web service name is enabled for invalid web service name
     */
    public boolean isFallBackToWebServiceUri() {
        return transactionMonitor.isFallBackToWebServiceUri();
    }

    /**
     * @return true if the old getParameter split rule should be used
     */
    public boolean isUseOldServletSplitOnGetParameterRule() {
        return transactionMonitor.isUseOldServletSplitOnGetParameterRule();
    }

    /**
     * @return the maximum number of data gathers that can be defined per collection definition
     */
    public int getMaxDataGatherer() {
        return transactionMonitor.getMaxDataGatherer();
    }

    /**
     * @return the maximum length that can be reported per data gatherer
     */
    public int getMaxDataLengthPerGatherer() {
        return transactionMonitor.getMaxDataLengthPerGatherer();
    }

    /**
     * @return the maximum number of data points per gatherer
     */
    public int getMaxDataPointsPerGatherer() {
        return transactionMonitor.getMaxDataPointsPerGatherer();
    }

    /**
     * @return the maximum number of per session prepared statements to hold in global cache
     */
    public int getMaxPreparedStatementGlobalCacheSize() {
        return transactionMonitor.getMaxPreparedStatementGlobalCacheSize();
    }

    public int getMinARTToCaptureBTCPU() {
        return transactionMonitor.getMinARTToCaptureBTCPU();
    }

    /**
     * @return the number of first segments to consider for backend resolution
     */
    public int getHttpBackendResolutionFirstNSegments() {
        return transactionMonitor.getHttpBackendResolutionFirstNSegments();
    }


    /**
     * @return the number of last segments to consider for backend resolution
     */
    public int getHttpBackendResolutionLastNSegments() {
        return transactionMonitor.getHttpBackendResolutionLastNSegments();
    }


    /**
     * @return the number of inflight transactions
     */
    public int getNumberOfInflightTransactions() {
        if(transactionMonitor instanceof TransactionMonitor) {
            return transactionMonitor.getInflightTransactions().size();
        }else {
            return 0;            
        }
    }

    public int getMaxDiscoveredBackends() {
        return transactionMonitor.getMaxDiscoveredBackends();
    }
    /**
     * @return true if correlation for EUE information for partial snapshost is enbled
     */
    public boolean isEnableEueCorrelationForPartialSnapshot() {
        return transactionMonitor.isEnableEueCorrelationForPartialSnapshot();
    }

    public int getMaxLogMessagesPerSnapshot() {
        return this.transactionMonitor.getMaxLogMessagesPerSnapshot();
    }

    public boolean isCorrelationSplitDisabled() {
        return this.transactionMonitor.isCorrelationSplitDisabled();
    }

    public boolean isAxis2TransportCorrelationEnabled() {
        return this.transactionMonitor.isAxis2TransportCorrelationEnabled();
    }

    public boolean isIgnoreExitCallOnReEntry() {
        return transactionMonitor.isIgnoreExitCallOnReEntry();
    }

    public boolean isPoolableHashMapEnabled() {
        return transactionMonitor.isPoolableHashMapEnabled();
    }

    public boolean isSaveAllExitCalls() {
        return transactionMonitor.isSaveAllExitCalls();
    }

    public int getMaxDeferredExitCallCount() {
        return transactionMonitor.getMaxDeferredExitCallCount();
    }

    public boolean isEnableSoapHeaderCorrelation() {
        return transactionMonitor.isEnableSoapHeaderCorrelation();
    }

    public boolean isEnableXmlIdentification() {
        return transactionMonitor.isEnableXmlIdentification();
    }

    public boolean isEnableJsonIdentification() {
        return transactionMonitor.isEnableJsonIdentification();
    }

    public boolean isGroupUnmonitoredBackends() {
        return transactionMonitor.isGroupUnmonitoredBackends();
    }

    public long getDeleteOrphanedCRCsAfter() {
        return transactionMonitor.getDeleteOrphanedCRCsAfter();
    }

    public boolean isLocalOnlySQLCache() {
        return transactionMonitor.isLocalOnlySQLCache();
    }

    public boolean isSpringIntegrationEntryPointDetectionEnabled() {
        return transactionMonitor.isSpringIntegrationEntryPointDetectionEnabled();
    }

    public int getMaxMetricNameLength() {
        return transactionMonitor.getMaxMetricNameLength();
    }


    public boolean isNumMaxCorrelationHeaderSizeWarningsHit() {
        return transactionMonitor.isNumMaxCorrelationHeaderSizeWarningsHit();
    }

    public int getMaxCorrelationHeaderSize() {
        return transactionMonitor.getMaxCorrelationHeaderSize();
    }

    public boolean isDevMode(){
        return transactionMonitor.isDevMode();
    }

    public int getCurrentServiceEndPoints(){
        return transactionMonitor.getCurrentServiceEndPoints();
    }

    public boolean isPercentileMetricsEnabled() {
        return transactionMonitor.isPercentileMetricsEnabled();
    }

    @Override
    public int getTransactionLimit() {
        return transactionMonitor.getTransactionLimit();
    }

    /**
     * @param val the detailMode to set
     * If disable then count_by_transaction is cleared.
     */
    public void setDetailMode(boolean val) {
        detailMode = val;
        if (!val) {
            if (mapOfCountsByTransaction != null) {
                mapOfCountsByTransaction.clear();
            }
        }
    }

    /**
     * @return boolean true if detail mode is enabled
     */
    public boolean isDetailMode() {
        return detailMode;
    }


    public int getNumberOfStartedTransactions() {
        return numStartedTransactions;
    }

    public int getNumberOfContinuingTransactions() {
        return numContinuingTransactions;
    }

    /**
     * @return the inflight transactions as a new-line delimited string
     */
    public String getInflightTransactionNames() {
        final int loopFlag = AgentFlags.loopFlag;
        final StringBuilder sb = new StringBuilder();
        if(transactionMonitor instanceof TransactionMonitor) {
            final String[] names = transactionMonitor.getInflightTransactions().describeTransactions();

            if (null != names && names.length > 0) {
                for (int i = 0; i < names.length; i++) {
                    final String name = names[i];

                    if (sb.length() > 0) {
                        sb.append("\n");
                    }

                    sb.append(name);
                    if (loopFlag != 0) break;
                }
            }
        }

        return sb.toString();
    }

    public void incrementTranCount(String transactionName) {
        if (detailMode) {
            if (mapOfCountsByTransaction == null) {
                synchronized (this) {
                    if (mapOfCountsByTransaction == null) {
                        mapOfCountsByTransaction = new BoundedMap<String, BoxedInt>();
                    }
                }
            }
            BoxedInt intObj = mapOfCountsByTransaction.get(transactionName);
            if (intObj == null) {
                BoxedInt newIntObj = new BoxedInt(0);
                intObj = mapOfCountsByTransaction.putIfAbsent(transactionName, newIntObj);
                if (intObj == null) {
                    intObj = newIntObj;
                }
            }
            intObj.increment();
        }
    }

    public String getCountsByTransaction() {
        final int loopFlag = AgentFlags.loopFlag;
        final StringBuilder result = new StringBuilder();
        if (!detailMode) {
            result.append(decodedStrings[0]);
            if (loopFlag == 0) {
                return result.toString();
            }
        }

        if (mapOfCountsByTransaction != null) {
            for (Iterator<Map.Entry<String, BoxedInt>> it = mapOfCountsByTransaction.entrySet().iterator(); it.hasNext(); ) {
                final Map.Entry<String, BoxedInt> entry = it.next();
                final String key = entry.getKey();
                final BoxedInt valueObj = entry.getValue();

                if (result.length() > 0) {
                    result.append('\n');
                }
                result.append(String.format(decodedStrings[1], key, valueObj.getValue()));
                if (loopFlag != 0) {
                    break;
                }
            }
        }
        return result.toString();
    }

    public void resetCounts() {
        if (mapOfCountsByTransaction != null) {
            mapOfCountsByTransaction.clear();
        }
        numContinuingTransactions = 0;
        numStartedTransactions = 0;
    }
}
