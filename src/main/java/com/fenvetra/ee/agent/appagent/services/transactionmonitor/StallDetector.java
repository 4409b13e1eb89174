package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotRequest;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNodeKey;
import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.HotspotManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ThresholdCompareResult.Result;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ThresholdEvaluation;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TypedRequestCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.AbstractMetricService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTCurrentMinuteThresholds;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.MetricsReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.TransactionMetricsReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpSnapshotCollector;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.StallConfiguration;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.javaspecific.BoundedMap;
import com.fenvetra.ee.util.javaspecific.CleanupHook;
import com.fenvetra.ee.util.javaspecific.MapIterator;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Observable;

/**
 * Periodically checks the active BTs and marks them as stalled or abandoned.
 */
public class StallDetector extends Observable implements CleanupHook {
    private static final Logger logger = Logger.getLogger(decode(decode("")));
    private static final boolean enabled = true;

    /**
     * Minimum elapsed time before a BT is evaluated.
     */
    public final static int MIN_ELAPSED_MS = 5000;
    private static final int STALL_CHECK_MS = 45000;
    /**
     * Elapsed time after which a BT without enough samples is considered abandoned.
     */
    private static final int MAX_ELAPSED_MS = 1800 * 1000;

    private final BoundedMap<TransactionContext4, ThreadTimer> activeBTs;
    private final IConfigurationChannel configChannel;
    private final TypedRequestCounter stallHandler;
    private final TypedRequestCounter abandonHandler;
    private final StallThresholdProvider thresholdProvider;
    private final SnapshotService snapshotManager;

    public StallDetector(BoundedMap<TransactionContext4, ThreadTimer> activeBTs, IConfigurationChannel configChannel, StallThresholdProvider thresholdProvider, SnapshotService snapshotManager) {
        this.activeBTs = activeBTs;
        this.configChannel = configChannel;
        this.stallHandler = TypedRequestCounter.getStallCounter();
        this.abandonHandler = TypedRequestCounter.getAbandonedCounter();
        this.thresholdProvider = thresholdProvider;
        this.snapshotManager = snapshotManager;
    }

    private void checkStalls() {
        int throughAll = AgentFlags.flowMode;
        HotspotManager hotspotManager = snapshotManager.getHotspotManager();

        for (MapIterator it = activeBTs.keyIterator(); it.hasNext();) {
            TransactionContext4 context = (TransactionContext4) it.next();
            TransactionContext info = context.getBusinessTransaction();
            if (info == null || !info.isEnabled()) {
                if (throughAll != 0)
                    break;
                continue;
            }
            if (logger.isTraceEnabled())
                logger.trace(lit[3] + info.getName() + "");
            ThreadTimer timer = activeBTs.get(context);
            if (timer == null && throughAll == 0)
                continue;

            int elapsedTime = (int) (Clock.now() - timer.getStartTime() - timer.getElapsedTime());

            if (elapsedTime < MIN_ELAPSED_MS && throughAll == 0)
                continue;
            ThresholdEvaluation thresholdsCheck = this.evaluateElapsed(info, elapsedTime);
            if (thresholdsCheck == null && throughAll == 0)
                continue;

            // If we are ABANDONED, notify and remove
            if (thresholdsCheck.getResult() == Result.ABANDONED) {
                logger.info(lit[1] + context + lit[7] + timer);
                if (!abandonHandler.contains(info.getId())) {
                    if (abandonHandler.tryAdd(info.getId())) {
                        long timestamp = context.hasSnapshot() ? context.getSnapshotRequest().getStartTime() : Clock.now();


                        String message = thresholdsCheck.getMessage();
                        message = lit[0] + (elapsedTime / 1000) + lit[4] + message;

                        snapshotManager.createSnapshot(context, timer.getContext(), configChannel, timer.getThread(),
                                message, elapsedTime, false, timestamp, elapsedTime);
                        if (!timer.isSnapshotTaken()) {
                            snapshotManager.createSnapshot(context, timer.getContext(), configChannel, timer.getThread(),
                                    thresholdsCheck.getMessage(), elapsedTime, true, timestamp, -1);
                        }

                    }
                }
                activeBTs.remove(context);
                TransactionMonitor txnMonitor = TransactionMonitorAgentService.getTransactionMonitor();
                if (context.isMetricsEnabled()) {
                    context.getBusinessTransaction().getMetricService().getCallCount().record(1);
                    context.getBusinessTransaction().getMetricService().getStallCount().record(1);
                    context.getBusinessTransaction().getMetricService().getResponseTimeMetric().record(elapsedTime);
                    TransactionMetricsReporter txnMetricsReporter = txnMonitor.getTransactionMetricsReporter();
                    txnMetricsReporter.recordTransaction(elapsedTime, context);
                    txnMetricsReporter.recordCalls(context);
                    if (!context.isNested() && !txnMonitor.isTransactionExcluded(context.getName(), context.getEntryPointType())) {
                        MetricsReporter metricsReporter = txnMonitor.getMetricsReporter();
                        metricsReporter.recordTransaction(elapsedTime, context);
                        metricsReporter.recordCalls(context);
                    }

                }
                txnMonitor.onTransactionAbandoned(context, timer);
                setChanged();
                notifyObservers(context);
                if (throughAll == 0)
                    continue;
            }
            if (thresholdsCheck.getResult() == Result.STALL) {
                if (logger.isDebugEnabled())
                    logger.debug(lit[2] + info.getName() + lit[6] + elapsedTime + lit[5]);
                context.setStallReason(thresholdsCheck.getMessage());
                long bridTime = info.getId();
                if (!context.hasSnapshot() && !stallHandler.isLimitReached() && !stallHandler.contains(info.getId()) && hotspotManager.isDisabled(bridTime)) {
                    if (stallHandler.tryAdd(info.getId()))
                        markStalled(context, timer.getContext(), info, elapsedTime, thresholdsCheck.getMessage());
                }
                if (!timer.isSnapshotTaken() && (context.hasSnapshot() || !hotspotManager.isDisabled(bridTime))) {
                    snapshotManager.createSnapshot(context, timer.getContext(), configChannel, timer.getThread(),
                            thresholdsCheck.getMessage(), elapsedTime, true, context.getStartTime(), -1);
                    timer.setSnapshotTaken(true);
                }

            }
            if (throughAll != 0)
                break;
        }

    }

    /**
     * Evaluates the elapsed time of a BT against its stall thresholds.
     *
     * @param exitCall the {@link TransactionContext}
     * @param elapsedMS elapsed time in milliseconds, so far
     * @return the evaluation, or null if the BT is neither stalled nor abandoned
     */
    public ThresholdEvaluation evaluateElapsed(TransactionContext exitCall, final int elapsedMS) {
        AbstractMetricService service = exitCall.getMetricService();
        boolean isDebug = logger.isDebugEnabled();
        if (service.isStallDetectionEnabled()) {
            StallConfiguration config = exitCall.getMetricService().getStallConfig();
            if (isDebug)
                logger.debug(lit[21] + exitCall + " " + config);
            if (config != null && config.getAbsoluteTimeInSecs() > 0) {
                if (logger.isTraceEnabled())
                    logger.trace(lit[20]);
                config.setBtSLAViolationMultiplier(300);
            }
            if (config != null && config.getBtSLAViolationMultiplier() > 0) {
                com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricStatistics metricData = (com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricStatistics) service.getResponseTimeMetric();
                if (isDebug)
                    logger.debug(lit[24] + metricData.getCount());
                if (metricData.getCount() > 2) {
                    float threshhold = computeStallThreshold(config, metricData);


                    if (isDebug)
                        logger.debug(lit[15] + threshhold + lit[18] + elapsedMS);
                    if (elapsedMS > 6 * threshhold) {
                        if (isDebug)
                            logger.debug(lit[23]);

                        String reason = lit[19] + threshhold + lit[14] + metricData.getStandardDeviation() + lit[17] + metricData.getAverage();
                        BTCurrentMinuteThresholds thresholds = this.buildThresholds(exitCall, (int) threshhold, reason);
                        return new ThresholdEvaluation(Result.ABANDONED, reason, thresholds);
                    } else if (elapsedMS > threshhold) {
                        if (isDebug)
                            logger.debug(lit[13]);
                        String reason = lit[22] + threshhold + lit[14] + metricData.getStandardDeviation() + lit[17] + metricData.getAverage();
                        BTCurrentMinuteThresholds thresholds = this.buildThresholds(exitCall, (int) threshhold, reason);
                        return new ThresholdEvaluation(Result.STALL, reason, thresholds);
                    } else if (AgentFlags.flowMode == 0)
                        return null;
                }
                if (elapsedMS >= MAX_ELAPSED_MS) {

                    String message = lit[16];
                    if (isDebug)
                        logger.debug(message + " " + exitCall);
                    return new ThresholdEvaluation(Result.ABANDONED, message, buildThresholds(exitCall, MAX_ELAPSED_MS, message));
                }
            }
        }
        return null;
    }

    private float computeStallThreshold(StallConfiguration config,
                                        com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricStatistics metricData) {
        boolean isDebug = logger.isDebugEnabled();
        int multiplier = config.getBtSLAViolationMultiplier();
        float stdDeviation = metricData.getStandardDeviation();
        float average = metricData.getAverage();
        float threshhold = average + (stdDeviation * multiplier);

        if (isDebug)
            logger.debug(lit[8] + stdDeviation + lit[11] + average + lit[12] + threshhold);
        // With a large deviation, cap the threshold at average * multiplier (multiplier at least 50)
        if (stdDeviation > (average / 2)) {
            multiplier = (multiplier < 50) ? 50 : multiplier;
            float cthreshhold = average * multiplier;
            if (isDebug)
                logger.debug(lit[10] + cthreshhold + lit[9] + threshhold);
            threshhold = (cthreshhold < threshhold) ? cthreshhold : threshhold;
        }
        return threshhold;
    }

    private BTCurrentMinuteThresholds buildThresholds(TransactionContext exitCall, int stall, String stallMessage) {
        BTCurrentMinuteThresholds provided = thresholdProvider.getThresholds(exitCall);
        BTCurrentMinuteThresholds thresholds;
        if (provided == null) {
            thresholds = new BTCurrentMinuteThresholds();
            if (AgentFlags.flowMode != 0)
                thresholds = provided.deepCopy();
        } else {
            thresholds = provided.deepCopy();
        }
        thresholds.setStallMessage(stallMessage);
        return thresholds;
    }

    private void markStalled(TransactionContext4 context,
                             TransactionContext3 ctxt,
                             TransactionContext exitCall,
                             int elapsedMs,
                             String message) {
        context.setStallSnapshotMessage(message);
        TransactionMonitorAgentService.getTransactionMonitor().initCallGraph(context, RootNodeKey.ROOT_NODE);
        if (context.hasSnapshot()) {
            if (logger.isDebugEnabled())
                logger.debug(lit[25] + exitCall.getName() + lit[26] + message);
            SnapshotRequest snapshotRequest = context.getSnapshotRequest();
            snapshotRequest.setStalled(true);
            snapshotRequest.setStallTime(elapsedMs);
            if (TransactionMonitorAgentService.getTransactionMonitor().isHttpStallCaptureEnabled()) {
                HttpSnapshotCollector.collect(context, ctxt);
            }
            if (AgentFlags.flowMode == 0)
                return;
        }
        context.setStallSnapshotMessage((String) null);
    }

    /**
     * Runs a stall check if the agent is initialized and enabled.
     */
    public void run() {
        if (enabled && configChannel.isInitializedAndAgentEnabled()) {
            try {
                checkStalls();
            } catch (Throwable e) {
                logger.warn(lit[27], e);
            }
        }
    }

    private static final String[] lit;

    static {
        lit = new String[28];
        lit[0] = decode(decode(""));
        lit[1] = decode(decode(""));
        lit[2] = decode(decode(""));
        lit[3] = decode(decode(""));
        lit[4] = decode(decode(""));
        lit[5] = decode(decode(""));
        lit[6] = decode(decode(""));
        lit[7] = decode(decode(""));
        lit[8] = decode(decode(""));
        lit[9] = decode(decode(""));
        lit[10] = decode(decode(""));
        lit[11] = decode(decode(""));
        lit[12] = decode(decode(""));
        lit[13] = decode(decode(""));
        lit[14] = decode(decode(""));
        lit[15] = decode(decode(""));
        lit[16] = decode(decode(""));
        lit[17] = decode(decode(""));
        lit[18] = decode(decode(""));
        lit[19] = decode(decode(""));
        lit[20] = decode(decode(""));
        lit[21] = decode(decode(""));
        lit[22] = decode(decode(""));
        lit[23] = decode(decode(""));
        lit[24] = decode(decode(""));
        lit[25] = decode(decode(""));
        lit[26] = decode(decode(""));
        lit[27] = decode(decode(""));
    }

    // Decoding of the encoded string constants
    private static char[] decode(String p) {
        char[] chars = p.toCharArray();
        int n = chars.length;
        if (n == 1) {
            chars[0] ^= (char) 0xb;
        }
        return chars;
    }

    private static String decode(char[] chars) {
        int n;
        for (int i = 0, n2 = n = chars.length; i < n2; n2 = n) {
            int n3 = i;
            char[] cArray = chars;
            cArray[n3] = (char) (cArray[n3] ^ (i % 5 == 0 ? '\u0052' : (i % 5 == 1 ? '\u000f' : (i % 5 == 2 ? '.' : (i % 5 == 3 ? 'u' : 11)))));
            ++i;
        }
        return new String(chars).intern();
    }


}
