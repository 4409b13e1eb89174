/*
 * Records exit-call measurements into sets of three aggregators (average response time, calls per
 * minute, errors per minute) whose records are registered through the AbstractMetricService base.
 * reportExitCall handles exits described by a call name and exit point list, and
 * reportExitCallInfo handles exits described by an ExitCallInfo. Each method first records into a
 * base set it obtains from the superclass. When a custom metric name is given, each also records
 * into a second set kept per base set and per custom name in one of two bounded caches. Those sets
 * are created lazily with putIfAbsent and a locked recheck, so concurrent reporters end up writing
 * to the same set.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.DuplicateMetricException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricDefinitionException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricRegistry;
import com.fenvetra.ee.agent.util.BoundedCache;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.PHPExitCallCustomMetricName;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.javaspecific.BoundedMap;

import java.util.List;

public final class ExitCallMetricService extends AbstractMetricService {
    /**
     * Maps a base set to an array indexed by PHPExitCallCustomMetricName ordinal, holding at most
     * 5000 entries; only reportExitCall uses it. encodedKeys is static, so it is filled before
     * this instance field initializes even though it is declared below.
     */
    private final BoundedMap<MetricAggregatorSet, MetricAggregatorSet[]> metricCache =
            new BoundedCache(5000, encodedKeys[0], encodedKeys[1]);
    /**
     * Same layout as metricCache, but used only by reportExitCallInfo so the two reporting paths
     * never share custom sets; the two caches share their first name argument and differ in the
     * second.
     */
    private final BoundedMap<MetricAggregatorSet, MetricAggregatorSet[]> remoteMetricCache =
            new BoundedCache(5000, encodedKeys[0], encodedKeys[2]);

    /**
     * Names passed to the two BoundedCache constructors, built at class load through
     * unscrambleToString.
     */
    private static final String[] encodedKeys = new String[]{
        unscrambleToString("".toCharArray()),
        unscrambleToString("".toCharArray()),
        unscrambleToString("".toCharArray())
    };

    public ExitCallMetricService(MetricRegistry metricRegistry) {
         super(metricRegistry);
    }

    public ExitCallMetricService(MetricRegistry metricRegistry, long batchLength) {
        super(metricRegistry, batchLength);
    }

    /**
     * An ExitCallMetricRecord is rebuilt under newName while carrying over its component id,
     * counter type, exit points, exit point type, async flag, detail name and enabled state; the
     * superclass receives newRecord in every case.
     */
    @Override
    public final void rebuildRecord(MetricRecord oldRecord, ExitCallInfo info, String newName, MetricRecord newRecord, boolean id) {
        if (oldRecord instanceof ExitCallMetricRecord) {
            ExitCallMetricRecord oldExitCallRecord = ((ExitCallMetricRecord)oldRecord);
            newRecord = new ExitCallMetricRecord(oldRecord.getComponentId(), oldRecord.getCounterType(), oldRecord.getExitPoints(), oldRecord.getExitPointType(),
                    newName, oldRecord.async, oldExitCallRecord.getDetailName(), oldExitCallRecord.isEnabled());
        }

        super.rebuildRecord(oldRecord, info, newName, newRecord, id);
    }

    public void reportExitCall(String callName, boolean async, TransactionExitPointType exitPointType, String detailName,
                                                int queryCount, int errorCount, int eventTransactionDuration, boolean errorsUsedInsteadOfEvents,
                                                PHPExitCallCustomMetricName customName, int dataSentPerMin, int dataReceivedPerMin, List<ExitPointEntry> exitPoint)
                                                    throws DuplicateMetricException, MetricDefinitionException {
        MetricAggregatorSet metrics = getMetricSet(callName, exitPointType, exitPoint, detailName, errorsUsedInsteadOfEvents, async);

        // Arguments map by position onto record(calling, eventDuration, errorCount, callCount,
        // sync, firstCount, secondCount): queryCount fills eventDuration, eventTransactionDuration
        // fills callCount, errorsUsedInsteadOfEvents fills sync, and the data-sent and
        // data-received rates fill the last two slots.
        metrics.record(true, queryCount, errorCount, eventTransactionDuration, errorsUsedInsteadOfEvents, dataSentPerMin, dataReceivedPerMin);

        if (customName != null) {
            MetricAggregatorSet[] customMetrics = null;
            customMetrics = metricCache.get(metrics);

            if (customMetrics == null) {
                // There is one slot per custom name ordinal; if another thread stored an array
                // first, putIfAbsent returns it and that array is adopted, so all threads fill the
                // same slots.
                customMetrics = new MetricAggregatorSet[PHPExitCallCustomMetricName.values().length];
                MetricAggregatorSet[] result = metricCache.putIfAbsent(metrics, customMetrics);
                if (result != null) customMetrics = result;
            }

            int ord = customName.ordinal();
            // The set is built before taking the lock and is stored only if the slot is still
            // empty on the recheck; a thread that loses the race records into the stored set.
            if (customMetrics[ord] == null) {
                // The custom set reuses the call name, async flag, exit point type and exit
                // points, and takes customName.name() as its detail name.
                MetricAggregatorSet newMetric = createMetricSet(callName, async, exitPointType, customName.name(), exitPoint);
                synchronized (customMetrics) {
                    if (customMetrics[ord] == null) {
                        customMetrics[ord] = newMetric;
                    }
                }
            }

            // Receives the same values as the base set, except that sync is always false.
            customMetrics[ord].record(true, queryCount, errorCount, eventTransactionDuration, false,
                    dataSentPerMin, dataReceivedPerMin);
        }
    }

    public final void reportExitCallInfo(TransactionContext txContext,
                        ExitCallInfo info, TransactionExitPointType exitPointType,
                        String exitPointName, int queryCount, int errorCount,
                        int dataSentCount, boolean dataReceivedCount, PHPExitCallCustomMetricName customName,
                        int eventTransactionDuration,
                        int remoteTxId, boolean errorFormat
                        ) throws DuplicateMetricException, MetricDefinitionException {

        // The base set is looked up with no exit point list; the boolean dataReceivedCount and
        // errorFormat are passed through as flags.
        MetricAggregatorSet metrics = getInfoMetricSet(info, exitPointType, null, exitPointName, dataReceivedCount, errorFormat);

        // By position, dataSentCount fills callCount, dataReceivedCount fills sync, and
        // eventTransactionDuration and remoteTxId fill firstCount and secondCount.
        metrics.record(true, queryCount, errorCount, dataSentCount, dataReceivedCount,
                eventTransactionDuration, remoteTxId);

        if (customName != null) {
            MetricAggregatorSet[] customMetrics = null;
            // Follows the same lazy, race-tolerant creation as in reportExitCall, but in
            // remoteMetricCache.
            customMetrics = remoteMetricCache.get(metrics);

            if (customMetrics == null) {
                customMetrics = new MetricAggregatorSet[PHPExitCallCustomMetricName.values().length];
                MetricAggregatorSet[] result = remoteMetricCache.putIfAbsent(metrics, customMetrics);
                if (result != null) customMetrics = result;
            }

            int ord = customName.ordinal();
            if (customMetrics[ord] == null) {
                // The custom set takes customName.name() as its exit point name.
                MetricAggregatorSet newMetric = createInfoMetricSet(txContext, info, exitPointType, customName.name(),
                    errorFormat);
                synchronized (customMetrics) {
                    if (customMetrics[ord] == null) {
                        customMetrics[ord] = newMetric;
                    }
                }
            }

            customMetrics[ord].record(true, queryCount, errorCount, dataSentCount, false,
                    eventTransactionDuration, remoteTxId);
        }
    }

    /**
     * Registers one enabled ExitCallMetricRecord for each of the three counter types, all with the
     * current component id, and attaches a ListExitCallback carrying the same identifying fields.
     */
    protected final MetricAggregatorSet createMetricSet(String callName, boolean async, TransactionExitPointType exitPointType,
                                                           String detailName, List<ExitPointEntry> exitInfo) throws MetricDefinitionException, DuplicateMetricException {
        MetricAggregator averageResponseTime = registerAggregator(new ExitCallMetricRecord(
            TransactionMonitorAgentService.getComponentId(), BTPerformanceCounterType.AVERAGE_RESPONSE_TIME,
                exitInfo, exitPointType, callName, async, detailName, true));

        MetricAggregator callsPerMin = registerAggregator(new ExitCallMetricRecord(TransactionMonitorAgentService.getComponentId(),
                BTPerformanceCounterType.CALLS_PER_MIN, exitInfo, exitPointType, callName, async, detailName, true));

        MetricAggregator errorsPerMin = registerAggregator(new ExitCallMetricRecord(TransactionMonitorAgentService.getComponentId(),
                BTPerformanceCounterType.ERRORS_PER_MIN, exitInfo, exitPointType, callName, async, detailName, true));

        return new MetricAggregatorSet(averageResponseTime, callsPerMin,
                errorsPerMin,
                new ListExitCallback(this, exitInfo, exitPointType, callName, async, detailName));
    }

    /**
     * Mirrors createMetricSet for ExitCallInfo-based exits: no exit point list, the reportsError
     * flag passed to each record, and an InfoExitCallback as the set's listener.
     */
    protected final MetricAggregatorSet createInfoMetricSet(TransactionContext txContext, ExitCallInfo info, TransactionExitPointType exitPointType,
                                          String exitPointName, boolean reportsError) throws MetricDefinitionException, DuplicateMetricException {
        MetricAggregator averageResponseTime = registerAggregator(new ExitCallMetricRecord(
            TransactionMonitorAgentService.getComponentId(), BTPerformanceCounterType.AVERAGE_RESPONSE_TIME, null,
                exitPointType, info, exitPointName, true, reportsError));

        MetricAggregator callsPerMin = registerAggregator(new ExitCallMetricRecord(TransactionMonitorAgentService.getComponentId(),
                BTPerformanceCounterType.CALLS_PER_MIN, null, exitPointType, info, exitPointName, true, reportsError));

        MetricAggregator errorsPerMin = registerAggregator(new ExitCallMetricRecord(TransactionMonitorAgentService.getComponentId(),
                BTPerformanceCounterType.ERRORS_PER_MIN, null, exitPointType, info, exitPointName, true, reportsError));

        return new MetricAggregatorSet(averageResponseTime, callsPerMin,
                errorsPerMin, new InfoExitCallback(this, exitPointType,
                        info, exitPointName, reportsError));
    }

    /**
     * The XOR key cycles with the position modulo 5 through 115, 7, 24, 39 and 113; for example,
     * index 6 gives 6 % 5 = 1 and key 7.
     */
    private static String unscrambleToString(char[] chars) {
        int length = chars.length;
        for (int i = 0; i < length; i++) {
            chars[i] = (char)(chars[i] ^ (i % 5 == 0 ? 115 : (i % 5 == 1 ? 7 : (i % 5 == 2 ? 24 : (i % 5 == 3 ? 39 : 113)))));
        }

        return new String(chars).intern();
    }

}
