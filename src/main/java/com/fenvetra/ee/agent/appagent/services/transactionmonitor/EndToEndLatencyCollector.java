/*
 * Measures a transaction's elapsed time when it ends and records it as end-to-end latency metrics
 * on the current business transaction. computeValue first claims the measurement through
 * tryAcquire and stamps the end time. It then feeds an average-latency aggregator and a count
 * aggregator, both keyed by the first exit point's id. Next it rates the latency against
 * thresholds, or takes a stalled context as a stall, bumps a slow, very slow or stall counter, and
 * passes the rating to any pending snapshot request. Log texts and message formats are decoded by
 * XOR when the class loads.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ThresholdCompareResult;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ThresholdEvaluation;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.AbstractMetricService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.MetricDescriptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceCounterType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.MetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.TransactionMetricsReporter;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;

/**
 * A Provider for vending the latency for an end to end transaction
 */
public class EndToEndLatencyCollector extends TransactionMetric
{
    /**
     * A shared logger whose name is decoded in the static block below.
     */
    static final Logger logger;
    private static final String className;
    /**
     * By use, index 0 is the toString format, indexes 1 and 3 are pieces of the debug message, and
     * index 2 is a format filled with the exception and the exit point id.
     */
    private static final String[] strings = {
            decodeString(decodeChars("")),
                    decodeString(decodeChars("")),
                    decodeString(decodeChars("")),
                    decodeString(decodeChars(""))};

    static {
        logger = Logger.getLogger(decodeString(decodeChars("")));
        // The short class name, computed once and returned as this metric's kind.
        className = ReflectionUtil.getShortName(EndToEndLatencyCollector.class);
    }

    /**
     * All three values are handed unchanged to TransactionMetric.
     */
    public EndToEndLatencyCollector(long snapshotInterval, String name, IConfigurationChannel configurationChannel) {
        super(snapshotInterval, name, configurationChannel);
    }

    @Override
    public String getKind() {
        return className;
    }

    @Override
    public long computeValue(MetricReporter metricReporter,
                             TransactionMetricsReporter endToEndMetricsReporter,
                             TransactionMonitor transactionServices, TransactionInfo transactionInfo)
    {
        // When tryAcquire fails, the method returns -1 before the end time or any metric is
        // touched.
        if (!tryAcquire()) {
            return -1;
        }

        // -1 is returned whenever nothing completes: no config, no exit points, no current
        // context, or an exception partway, which can leave some aggregators already updated.
        long result = -1;
        // The end time is stamped before getElapsed reads it, so the latency runs up to this call.
        updateEndTime(Clock.now());
        long latency = getElapsed();
        TransactionContext transactionConfig = transactionInfo.getTransactionConfig();

        if (transactionConfig != null) {
            if ( logger.isDebugEnabled() )
                logger.debug(strings[1] + latency + strings[3] + transactionConfig.getName() + "");
            List<ExitPointEntry> exitPointEntries = transactionInfo.getMatches();
            // Only the first matched exit point keys the metrics, and an empty or null list
            // records nothing.
            if (exitPointEntries != null && exitPointEntries.size() > 0) {
                ExitPointEntry exitPointEntry = exitPointEntries.get(0);
                // This runs outside the try block, so an id that is not a decimal long throws
                // NumberFormatException to the caller.
                long exitPointId = Long.parseLong(exitPointEntry.getId());

                // One empty tag list is shared by every descriptor built in this call.
                List tags = CollectionUtil.newList();
                try {

                    TransactionContext4 tctx = transactionServices.getCurrentContext();
                    if (tctx != null) {

                        AbstractMetricService metricService = tctx.getBusinessTransaction().getMetricService();
                        MetricAggregator averageTime = metricService.getAverageLatencyAggregator();
                        // With no average aggregator on the service, one is created from an
                        // exit-point-keyed descriptor.
                        if ( averageTime == null ) {
                            MetricDescriptor descriptor = new MetricDescriptor(
                                    exitPointId,
                                    BTPerformanceCounterType.AVERAGE_END_TO_END_LATENCY_TIME,
                                    tags
                            );
                            averageTime = tctx.getBusinessTransaction().getMetricService().createAggregator(descriptor);
                        }
                        // The latency adds to the average, while the count aggregator below adds 1
                        // for each completed transaction.
                        averageTime.add(latency);

                        MetricAggregator endToEndCount = metricService.getEndToEndCountAggregator();
                        if ( endToEndCount == null ) {
                            MetricDescriptor descriptor = new MetricDescriptor(
                                    exitPointId,
                                    BTPerformanceCounterType.NUM_END_TO_END_COUNT,
                                    tags
                            );
                            endToEndCount
                                    = tctx.getBusinessTransaction().getMetricService().createAggregator(descriptor);
                        }
                        endToEndCount.add(1L);

                        ThresholdEvaluation er = null;
                        // Don't perform threshold check for end to end latency in case its a stall.
                        if ( tctx.isStalled() ) {
                            er = new ThresholdEvaluation(ThresholdCompareResult.Result.STALL, tctx.getStallInfo(), null);
                            // A non-zero stallOverride replaces the stall rating with a normal
                            // threshold evaluation of the latency.
                            if ( AgentFlags.stallOverride != 0 )
                                er = transactionServices.getThresholdEvaluator().evaluate(tctx.getBusinessTransaction(), (int) latency);
                        } else {
                            // The long latency is narrowed to int for the evaluator.
                            er = transactionServices.getThresholdEvaluator().evaluate(tctx.getBusinessTransaction(), (int) latency);
                        }

                        if (er != null) {
                            BTPerformanceCounterType pct = null;

                            // Only SLOW, EXTREMELY_SLOW and STALL map to a counter, but other
                            // results still reach the snapshot request.
                            if (er.getResult() == ThresholdCompareResult.Result.SLOW) {
                                pct = BTPerformanceCounterType.SLOW_END_TO_END_LATENCY_COUNT;

                            } else if (er.getResult() == ThresholdCompareResult.Result.EXTREMELY_SLOW) {
                                pct = BTPerformanceCounterType.VERY_SLOW_END_TO_END_LATENCY_COUNT;
                            } else if (er.getResult() == ThresholdCompareResult.Result.STALL) {
                                pct = BTPerformanceCounterType.STALL_END_TO_END_LATENCY_COUNT;
                            }

                            if (pct != null) {
                                MetricDescriptor descriptor = new MetricDescriptor(
                                        exitPointId,
                                        pct,
                                        tags
                                );
                                // A new aggregator is requested from the descriptor on every call,
                                // and 1 is added to it.
                                tctx.getBusinessTransaction().getMetricService().createAggregator(descriptor).add(1L);
                            }

                            // Hand the evaluation to the snapshot request, if there is one.
                            SnapshotRequest tsr = tctx.getSnapshotRequest();
                            // The same narrowed latency and the same evaluation are passed on,
                            // with the context.
                            if (tsr != null) {
                                tsr.requestSnapshot((int) latency, er, tctx);
                            }
                        }
                        // Set only after every step succeeds, so an exception leaves the result at
                        // -1.
                        result = latency;
                    }
                } catch (Exception e) {
                    // The exception is logged with the exit point id and is not rethrown.
                    logger.error(String.format(strings[2], e, exitPointEntry.getId()), e);
                }
            }
        }
        return result;
    }

    /** Whether the latency spans only the transaction that holds it, so that its time taken is the end-to-end latency. */
    public boolean isNested() {
        // A count of 0 also counts as nested.
        return getCount() <= 1;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public String toString() {
        // The parent's text is wrapped in the decoded format at index 0.
        return String.format(strings[0], super.toString());
    }

    /**
     * A one-character input gets an extra XOR with 36, and longer or empty inputs pass through
     * unchanged.
     */
    private static char[] decodeChars(String s) {
        char[] sc = s.toCharArray();
        if (sc.length == 1) {
            sc[0] ^= 36;
        }

        return sc;
    }

    private static String decodeString(char[] sc) {
        // Each character is XORed with a key picked by its index modulo 5, and the result is
        // interned.
        for (int i = 0, keyLen = sc.length; i < keyLen; ++i) {
            int key;
            switch (i % 5) {
                case 0: key = 12; break;
                case 1: key = 105; break;
                case 2: key = 91; break;
                case 3: key = 73; break;
                default: key = 36; break;
            }
            sc[i] ^= key;
        }
        return new String(sc).intern();
    }
}
