/*
 * Feeds the agent's transaction, exit-call, error, end-to-end message, socket and
 * diagnostic-object measurements into one shared TransactionMetrics. Fixed counters such as calls
 * per minute or the stall count are fetched from it by getter and recorded directly. Named metrics
 * are looked up through getAggregator by a key of counter type, name and detection delay, and
 * their values are dropped when that lookup fails. Snapshot-based methods skip reentrant and
 * internal snapshots, and context-based threshold methods skip nested transactions. start resets
 * the counters and stop refreshes them.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.kernel.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.SocketMetrics;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMetricsRecorder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionSnapshot;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricDefinitionException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.DuplicateMetricException;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class MetricsReporter implements TransactionMetricsRecorder {

    /**
     * Masked constants: 0 names the error metric of recordErrors; 1 and 2 start the duplicate and
     * definition warnings; 4, 3 and 5 are the labels for TRACKED_OBJECT, MEMORY and COLLECTIONS;
     * and 6 starts the message for an unsupported type.
     */
    private static final String[] strings = {unmask(toChars("")),
            unmask(toChars("")),
            unmask(toChars("")),
            unmask(toChars("")), unmask(toChars("")), unmask(toChars("")),
            unmask(toChars(""))};

    private static final Logger logger = Logger.getLogger(unmask(toChars("")));

    private static final int zeroIndex = 0;
    private static final int oneIndex = 1;

    /**
     * Every recording method writes here, and each TransactionMetricsReporter from
     * getTransactionReporter writes to this same instance.
     */
    private final TransactionMetrics counters;

    public MetricsReporter(AgentContext agentContext) {
        // Built from the agent context's metrics configuration.
        counters = new TransactionMetrics(agentContext.getMetricsConfig());
    }

    /**
     * Resets all counters.
     */
    public void start() {


        counters.reset();
    }

    /**
     * Refreshes the counters.
     */
    public void stop() {

        counters.refresh();
    }

    /**
     * Records a completed transaction. Reentrant and internally started transactions are skipped.
     *
     * @param executionTime - the amount of time it took to execute this transaction
     * @param transactionSnapshot - the full transaction snapshot
     */
    public void recordTransaction(int executionTime, TransactionSnapshot transactionSnapshot) {

        // A reentrant or internal snapshot leaves every counter untouched, including errors and
        // socket figures.
        if (transactionSnapshot.isReentrant() || transactionSnapshot.isInternal()) {
            return;
        }

        // One completed transaction adds 1 to calls per minute and adds its execution time, say
        // 250, to the average response time.
        counters.getCallsPerMinute().record(1L, true);
        counters.getAverageResponseTime().record(executionTime, true);

        if (transactionSnapshot.getRequestState()
                            .isError()) {
            // An error state adds 1 to errors per minute through recordError.
            recordError();
        }

        // The six socket figures are recorded only when the snapshot has socket metrics, each to
        // its own counter.
        if (transactionSnapshot.hasSocketMetrics()) {
            counters.getSocketReadCount()
                        .record(transactionSnapshot.getSocketReadCount());
            counters.getSocketReadTime()
                        .record(transactionSnapshot.getSocketReadTime());
            counters.getSocketReadBytes()
                        .record(transactionSnapshot.getSocketReadBytes());
            counters.getSocketWriteCount()
                        .record(transactionSnapshot.getSocketWriteCount());
            counters.getSocketWriteTime()
                        .record(transactionSnapshot.getSocketWriteTime());
            counters.getSocketWriteBytes()
                        .record(transactionSnapshot.getSocketWriteBytes());
        }
    }

    /**
     * Records a completed or abandoned business transaction of the given duration.
     */
    public void recordTransaction(long executionTime, TransactionContext4 transaction) {
        // Unlike the snapshot overload, this records only the response time, with no call count
        // and no reentrant or nesting check.
        counters.getAverageResponseTime().record(executionTime);
    }

    public void recordCalls(TransactionContext4 transaction) {
        counters.getCallsPerMinute().record(1L);
    }

    /**
     * Records the response time of a completed transaction and, below, how its thresholds judged it; a
     * nested transaction is counted by the one it runs in.
     */
    public void recordDuration(int executionTime, TransactionContext4 transaction) {
        if (!transaction.isNested()) {
            // A nested transaction is left to the transaction it runs in; onSlow, onVerySlow,
            // onStall and onNormal below apply the same rule.
            counters.getAverageResponseTime().record(executionTime, true);
        }
    }

    public void onSlow(TransactionContext4 transaction) {
        if (!transaction.isNested()) {
            counters.getTransactionsViolatingWarningSla().record(1L);
        }
    }

    public void onVerySlow(TransactionContext4 transaction) {
        if (!transaction.isNested()) {
            counters.getTransactionsViolatingCriticalSla().record(1L);
        }
    }

    public void onStall(TransactionContext4 transaction) {
        if (!transaction.isNested()) {
            counters.getNumberOfStalls().record(1L);
        }
    }

    public void onNormal(int executionTime, TransactionContext4 transaction) {
        if (!transaction.isNested()) {
            counters.getNormalArt().record(executionTime, true);
        }
    }

    /**
     * Records an exit call: its call, its response time when that was collected, and its error, under the exit point
     * and the name it resolved to.
     */
    public void report(String resolvedName, TransactionExitPointType exitPointType, String exitPointName,
                       boolean collectTime, int elapsedTime, boolean hasError, boolean async) {
        // The metric name joins the exit point type and the resolved name with a bar, so a type
        // that prints as HTTP and the resolved name orders give HTTP|orders. The detection delay
        // is always 0 for exit calls.
        String name = exitPointType + "|" + resolvedName;
        recordMetric(name, 0L, 1L, BTPerformanceCounterType.CALLS_PER_MIN);
        if (collectTime) {
            // Response time is recorded only when the caller collected it; otherwise elapsedTime
            // is ignored.
            recordMetric(name, 0L, elapsedTime, BTPerformanceCounterType.AVERAGE_RESPONSE_TIME);
        }
        if (hasError) {
            recordMetric(name, 0L, 1L, BTPerformanceCounterType.ERRORS_PER_MIN);
        }
    }

    /**
     * Records the count of an error that has a metric id.
     */
    public void record(long errorId, int count) {
        // The error id becomes the metric name in decimal, so id 42 records under 42 as errors per
        // minute; addErrorCount takes the same path with a long count.
        recordMetric(String.valueOf(errorId), 0L, count, BTPerformanceCounterType.ERRORS_PER_MIN);
    }

    public void addErrorCount(long errorId, long count) {
        recordMetric(String.valueOf(errorId), 0L, count, BTPerformanceCounterType.ERRORS_PER_MIN);
    }

    public void addErrors(int errors) {
        counters.getErrorsPerMinute().record(errors);
    }

    public void addHttpServerErrors(int errors) {
        // Server and client HTTP errors both go to the single HTTP errors counter, so they cannot
        // be told apart there.
        recordHttpErrors(errors);
    }

    public void addHttpClientErrors(int errors) {
        recordHttpErrors(errors);
    }

    /** Errors that are no HTTP status: exceptions and logged errors. */
    public void addOtherErrors(int errors) {
        counters.getExceptionsPerMinute().record(errors);
    }

    /** The transaction-level recorder of the same counters. */
    public TransactionMetricsReporter getTransactionReporter() {
        // Each call returns a new reporter, but every one of them shares the counters with this
        // one.
        return new TransactionMetricsReporter(counters);
    }

    public void recordInfrastructureErrors(int httpErrors) {

        counters.getInfrastructureErrorsPerMinute()
                    .record(httpErrors);
    }

    public void recordError() {

        counters.getErrorsPerMinute()
                    .record(1L);
    }

    public void recordWarningSlaViolation(TransactionSnapshot transactionSnapshot) {

        if (transactionSnapshot.isReentrant() || transactionSnapshot.isInternal()) {
            return;
        }
        counters.getTransactionsViolatingWarningSla()
                    .record(1L);
    }

    public void recordCriticalSlaViolation(TransactionSnapshot transactionSnapshot) {

        if (transactionSnapshot.isReentrant() || transactionSnapshot.isInternal()) {
            return;
        }
        counters.getTransactionsViolatingCriticalSla()
                    .record(1L);
    }

    public void recordStall(TransactionSnapshot transactionSnapshot) {

        if (transactionSnapshot.isReentrant() || transactionSnapshot.isInternal()) {
            return;
        }
        counters.getNumberOfStalls()
                    .record(1L);
    }

    public void recordEndToEndMessage() {

        counters.getEndToEndMessagesRate()
                    .record(1L);
    }

    public void recordEndToEndLatency(long duration) {

        counters.getAverageEndToEndLatency()
                    .record(duration);
    }

    public void recordSlowEndToEndMessage() {

        counters.getNumberOfSlowEndToEndMessages()
                    .record(1L);
    }

    public void recordSocketMetrics(SocketMetrics metrics) {

        if (metrics.hasSocketMetrics()) {
            counters.getSocketReadCount()
                        .record(metrics.getSocketReadCount());
            counters.getSocketReadTime()
                        .record(metrics.getSocketReadTime());
            counters.getSocketReadBytes()
                        .record(metrics.getSocketReadBytes());
            counters.getSocketWriteCount()
                        .record(metrics.getSocketWriteCount());
            counters.getSocketWriteTime()
                        .record(metrics.getSocketWriteTime());
            counters.getSocketWriteBytes()
                        .record(metrics.getSocketWriteBytes());
        }
    }

    private void recordMetric(String className,
                              long detectionDelay,
                              long value,
                              BTPerformanceCounterType classSize) {

        // A null aggregator means getAggregator has already logged a failure; the value is then
        // dropped.
        MetricAggregator aggregator = getAggregator(className, detectionDelay, classSize);
        if (aggregator != null) {
            aggregator.record(value);
        }
    }

    /**
     * Maps the three supported diagnostic types to their labels. Any other type, and null as well,
     * since equals on an enum constant is false for null, throws IllegalArgumentException.
     */
    private String typeLabel(final ApplicationDiagnosticDataType type) {

        if (ApplicationDiagnosticDataType.TRACKED_OBJECT.equals(type)) {
            return strings[4];
        }
        else if (ApplicationDiagnosticDataType.MEMORY.equals(type)) {
            return strings[3];
        }
        else if (ApplicationDiagnosticDataType.COLLECTIONS.equals(type)) {
            return strings[5];
        }

        throw new IllegalArgumentException(strings[6] + type);
    }

    public void recordCollectionSize(final ApplicationDiagnosticDataType metricType,
                                     final long detectionDelay,
                                     final long size) {
        // Collection size, deep size, growth factor, shallow size and instance count use the same
        // label for a given type. They differ in counter type, and detection delay also separates
        // keys, so each combination is its own metric.
        recordMetric(typeLabel(metricType), detectionDelay, size, BTPerformanceCounterType.COLLECTION_SIZE);
    }

    public void recordDeepSize(final ApplicationDiagnosticDataType metricType,
                               final long detectionDelay,
                               final long size) {
        recordMetric(typeLabel(metricType), detectionDelay, size, BTPerformanceCounterType.DEEP_SIZE);
    }

    public void recordGrowthFactor(final ApplicationDiagnosticDataType metricType,
                                   final long detectionDelay,
                                   final long size) {
        recordMetric(typeLabel(metricType), detectionDelay, size, BTPerformanceCounterType.GROWTH_FACTOR);
    }

    public void recordShallowSize(final ApplicationDiagnosticDataType metricType,
                                  final long detectionDelay,
                                  final long size) {
        recordMetric(typeLabel(metricType), detectionDelay, size, BTPerformanceCounterType.SHALLOW_SIZE);
    }

    public void removeShallowSize(final ApplicationDiagnosticDataType metricType, final long detectionDelay) {
        // Removes the key that recordShallowSize writes, which needs the same type and detection
        // delay that were recorded.
        this.removeMetric(typeLabel(metricType), detectionDelay, BTPerformanceCounterType.SHALLOW_SIZE);
    }

    public void recordInstanceCount(final ApplicationDiagnosticDataType metricType,
                                    final long detectionDelay,
                                    final long count) {
        recordMetric(typeLabel(metricType), detectionDelay, count, BTPerformanceCounterType.INSTANCE_COUNT);
    }

    public void removeInstanceCount(final ApplicationDiagnosticDataType metricType, final long detectionDelay) {
        this.removeMetric(typeLabel(metricType), detectionDelay, BTPerformanceCounterType.INSTANCE_COUNT);
    }

    public void recordErrors(final long detectionDelay, final int errors) {
        // Uses the fixed name in strings[0] with the given detection delay, rather than an error
        // id.
        recordMetric(strings[0], detectionDelay, errors, BTPerformanceCounterType.ERRORS_PER_MIN);
    }

    public MetricAggregator getDeepSizeAggregator(final ApplicationDiagnosticDataType metricType, final long detectionDelay) {
        // May return null, as getAggregator does when the metric cannot be obtained.
        return getAggregator(this.typeLabel(metricType), detectionDelay, BTPerformanceCounterType.DEEP_SIZE);
    }

    public MetricAggregator getCollectionSizeAggregator(final ApplicationDiagnosticDataType metricType, final long detectionDelay) {
        return getAggregator(this.typeLabel(metricType), detectionDelay, BTPerformanceCounterType.COLLECTION_SIZE);
    }

    public MetricAggregator getAggregator(String className, long detectionDelay, BTPerformanceCounterType counterType) {

        MetricAggregator aggregator = null;

        // The key combines counter type, name and detection delay: SHALLOW_SIZE, the MEMORY label
        // and 300 identify one metric, and the same pair with delay 600 identifies another.
        MetricKey metricKey = new MetricKey(counterType, className, detectionDelay);

        try {
            // getMetric may reject the key as undefined or duplicate; both cases are logged as
            // warnings, and null is returned instead of throwing.
            aggregator = counters.getMetric(metricKey);
        }
        catch (MetricDefinitionException cde) {
            logger.warn(strings[2] + metricKey.toString() + "" + cde);
        }
        catch (DuplicateMetricException cnfe) {
            logger.warn(strings[1] + metricKey.toString() + "" + cnfe);
        }

        return aggregator;
    }

    protected void removeMetric(String className,
                                long detectionDelay,
                                BTPerformanceCounterType counterType) {

        MetricKey metricKey = new MetricKey(counterType, className, detectionDelay);

        // Uses the same key shape as getAggregator, so a removal matches only a metric recorded
        // with the identical type, name and delay.
        counters.removeMetric(metricKey);
    }

    @Override
    public void recordNormalArt(int executionTime, TransactionSnapshot transactionSnapshot) {
        // Same reentrant and internal skip as recordTransaction.
        if (transactionSnapshot.isReentrant() || transactionSnapshot.isInternal()) {
            return;
        }
        counters.getNormalArt()
                    .record(executionTime, true);
    }

    public void recordHttpErrors(int httpErrors) {
        counters.getHttpErrorsPerMinute()
                    .record(httpErrors);
    }

    public void recordErrorPageRedirects(int redirects) {
        counters.getErrorPageRedirectsPerMinute()
                    .record(redirects);
    }

    public void recordExceptions(int exceptions) {
        counters.getExceptionsPerMinute()
                    .record(exceptions);
    }

    /**
     * Only a one-character string is changed, by XOR with 0x4a; strings of any other length come
     * back as their unchanged characters.
     */
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x4a;
        }
        return chars;
    }

    // Reverses the XOR mask applied to the string constants.
    private static String unmask(char[] chars) {
        // The key repeats every five positions: index 0 uses 4, index 1 uses 105, and index 5 uses
        // 4 again. The interned result lets equal labels share one instance.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 4;
                    break;
                case 1:
                    key = 105;
                    break;
                case 2:
                    key = 54;
                    break;
                case 3:
                    key = 12;
                    break;
                default:
                    key = 74;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
