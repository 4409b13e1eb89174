/*
 * Completes one monitored transaction: it measures its elapsed time, feeds call count, response
 * time, thread and response-size aggregators, and classifies the outcome against thresholds.
 * Callers first call begin, or reportFailure when a propagated transaction exists, to set the
 * start time; finish then computes the elapsed time and runs recordSnapshot, the recorder,
 * recordCompletion and the response-time commit, in that order. A TransactionRecorder built in the
 * constructor shares the same services, context and exit entries. A MetricsBuffer is created
 * lazily on first request, and once it holds marked entries it turns the outcome into an error.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.PropagationConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ThreadTimer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.MetricSnapshot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EumConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ThresholdCompareResult.Result;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.AbstractMetricService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.PercentileAggregator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.controller.api.dto.AsyncTransactionConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestUserExperience;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;

public class TransactionCompletionHandler {
    /**
     * Nine message fragments, indexed 0 to 8 by the log calls below; each is masked by applyMask
     * and then unmasked, position by position.
     */
    private static final String[] strings = {unmask(applyMask("")),
            unmask(applyMask("")),
            unmask(applyMask("")), unmask(applyMask("")), unmask(applyMask("")),
            unmask(applyMask("")), unmask(applyMask("")),
            unmask(applyMask("")),
            unmask(applyMask(""))};

    private static Logger log = Logger.getLogger(unmask(applyMask("")));

    private final TransactionMonitor services;

    private final TransactionRecorder recorder;

    private final TransactionContext context;

    private final List<ExitPointEntry> entries;

    private final TransactionContext4 transaction;

    /**
     * Clock time at which the transaction started; computeElapsed subtracts it from the current
     * time.
     */
    private long startTime;

    /**
     * Parsed from the transaction's expected time; it stays 0 when absent or unparsable, and a
     * positive value only enables the async debug path in finish.
     */
    private long durationOverride;

    /**
     * Last value computed by finish, in milliseconds net of thread wait time.
     */
    private int elapsed;

    /**
     * Null until one of the tracker getters is first called; isUserExperienceEnabled and isPresent
     * never create it.
     */
    private MetricsBuffer userExperienceTracker;

    private boolean propagatesErrors;

    private static final int DEFAULT_INCREMENT = 1;

    public TransactionCompletionHandler(TransactionContext4 transaction) {
        this.transaction = transaction;
        this.context = transaction.getContext();
        this.entries = transaction.getExitPointEntries();
        this.services = TransactionMonitorAgentService.getTransactionServices();
        // The recorder is given the same services, context and exit entries, so both objects write
        // into one transaction's metrics.
        recorder = new TransactionRecorder(services, context, transaction, entries);
    }

    private void initialize(PropagationConfig propagationConfig, long stalledTimeout) {
        // The second argument, whatever its name, becomes the start time used by computeElapsed.
        this.startTime = stalledTimeout;
        if (transaction != null) {
            String expectedTimeInMillis = transaction.getExpectedTimeInMillis();
            if (expectedTimeInMillis != null) {
                try {
                    // On a parse failure the error is logged and durationOverride keeps its
                    // earlier value.
                    durationOverride = Long.parseLong(expectedTimeInMillis);
                } catch (NumberFormatException e) {
                    log.error(String.format(strings[7], e, expectedTimeInMillis), e);
                }
            }
        }

        if (EumConfigManager.getInstance().isEumActive()) {
            // propagationConfig is read only when EUM is active, so a null config fails only in
            // that case.
            services.getEumService().getCorrelator().register(propagationConfig.getId());
        }
    }

    public void begin(PropagationConfig propagationConfig) {
        initialize(propagationConfig, Clock.now());
    }

    public void flush() {
        recorder.flush();
    }

    public void reportFailure(String throwableMessage) {
        // With a propagated transaction, timing restarts from its interceptor and start time, and
        // the warning is skipped unless AgentFlags.controlFlag is set.
        TransactionContext3 propTxn = services.getPropagatedTransaction();
        if (propTxn != null) {
            initialize(propTxn.getInterceptor(), propTxn.getStartTime());
            if (!AgentFlags.controlFlag)
                return;
        }

        log.warn(strings[8] + throwableMessage + "");
    }

    public long getStartTime() {
        return startTime;
    }

    public int getElapsed() {
        return elapsed;
    }

    public void setElapsed(int elapsed) {
        this.elapsed = elapsed;
    }

    public int computeElapsed(TransactionContext4 context) {
        // The recorder is prepared before timing is read, so its preparation falls inside the
        // measured interval.
        recorder.prepare();
        long start = this.startTime;
        long now = Clock.now();

        ThreadTimer threadTimer = services.getThreadTimer(context);
        long wait = threadTimer != null ? threadTimer.getElapsedTime() : 0;

        // Wall time minus the thread timer's wait, truncated to int. For example, start 1000, now
        // 1750 and wait 200 give 550; a missing thread timer counts as zero wait.
        return (int)(now - start - wait);
    }

    public int finish(TransactionContext4 transactionContext, TransactionContext3 propTxn) {
        elapsed = computeElapsed(transactionContext);

        // Only async roots with a positive expected time reach this block, and it only writes
        // debug output; elapsed is not changed by the async duration.
        if (transactionContext.isAsync() && transactionContext.isAsyncRoot() && durationOverride > 0) {
            TransactionInfo info = transactionContext.getTransactionInfo();
            if (info != null && info.isAsync()) {
                long duration = services.getAsyncTracker().getElapsedTime(info);
                if ((duration >= 0L) && log.isDebugEnabled()) {
                    AsyncTransactionConfig asynccfg = info.getLastThreadOnTier();
                    if (null != asynccfg) {
                        log.debug(String.format(strings[1], transactionContext.getContext().getName(), asynccfg));
                    }
                }
            }
        }

        // Thread metrics and the recorder are fed before recordCompletion, and the response time
        // is committed last, after its sample has been added.
        recordSnapshot(transactionContext);
        recorder.record(elapsed);
        recordCompletion(transactionContext, propTxn, elapsed);
        context.getMetrics().getResponseTime().commit();

        if (log.isDebugEnabled()) {
            log.debug(strings[0] + context + "");
        }
        return elapsed;
    }

    public void recordCompletion(TransactionContext4 transactionContext, TransactionContext3 propTxn, int duration) {
        if (context != null) {
            // On the first completion the context's metrics are set up from the exit entries and
            // registered with the threshold evaluator; the second check skips recording if that
            // setup did not take effect.
            if (!context.getMetrics().isInitialized()) {
                context.setExitPoints(entries);
                context.getMetrics().initialize(entries);
                services.getThresholdEvaluator().register(context);
            }
            if (context.getMetrics().isInitialized()) {
                recordRequest();
                recordDuration(duration);
                classifyResult(transactionContext, duration);
                recordResponseSize(propTxn, transactionContext);
            }
        }
    }

    private void recordResponseSize(TransactionContext3 txnContext, TransactionContext4 txn) {
        // Response size is recorded only when a propagated transaction carries HTTP data with a
        // response; a missing aggregator also skips it.
        if (null == txnContext || null == txnContext.getHttpRequestData()) return;

        HttpRequestData httpData = txnContext.getHttpRequestData();
        if (null == httpData || null == httpData.getResponse()) return;

        MetricAggregator responseSize = context.getMetrics().getResponseSizeAggregator(entries);
        if (null != responseSize) {
            int size = httpData.getResponseSize();
            responseSize.add(size);
            if (null != txn) {
                txn.setResponseSize(size);
            }
        }
    }

    private void recordRequest() {
        context.getMetrics().getCallCount().add(1L);
    }

    private void recordDuration(int duration) {
        // Percentiles are added only when the service and the context both enable them. The
        // snapshot tracker and the reporter receive the transaction this handler was built for,
        // not a parameter.
        context.getMetrics().getResponseTime().add(duration, true);
        if (services.isPercentileMetricsEnabled() && context.shouldUsePercentiles()) {
            PercentileAggregator pct = context.getMetrics().getPercentileAggregator();
            if (null != pct) {
                pct.add(duration);
            }
        }
        services.getSnapshotTracker().recordDuration(duration, transaction);
        services.getMetricsReporter().recordDuration(duration, transaction);
    }

    private void classifyResult(TransactionContext4 txn, int duration) {
        boolean controlFlag = AgentFlags.controlFlag;
        if (context == null) return;

        ThresholdEvaluation evaluation;
        // A stalled transaction is classified as STALL with its stall info; with the control flag
        // set, the evaluator's result replaces that.
        if (txn.isStalled()) {
            evaluation =
                    new ThresholdEvaluation(
                            Result.STALL,
                            txn.getStallInfo(),
                            null
                    );
            if (controlFlag) {
                evaluation = services.getThresholdEvaluator().evaluate(context, duration);
            }
        } else {
            evaluation =
                    services.getThresholdEvaluator().evaluate(context, duration);
        }

        Result result = evaluation.getResult();

        txn.setThresholdEvaluation(evaluation);
        // The user experience set from the threshold result may be overwritten with ERROR below.
        RequestUserExperience rue = ThresholdEvaluation.toRequestUserExperience(result);

        txn.setUserExperience(rue);

        // each matching branch ends the classification unless the control flag is set
        classify: {
            // Without the control flag only the first matching branch runs. For example, with
            // marked error entries and a SLOW result, only the error count is raised and the slow
            // count stays unchanged; with the flag set, every matching branch runs.
            if (isUserExperienceEnabled()) {
                getUserExperienceTracker().incrementCount();
                txn.getErrorInfo().setMessage("");
                txn.setUserExperience(RequestUserExperience.ERROR);
                if (!controlFlag) break classify;
            }
            if (result == Result.STALL || result == Result.ABANDONED) {
                txn.getContext().getMetrics().getStallCount().add(1L, true);
                services.getSnapshotTracker().onStall(txn);
                services.getMetricsReporter().onStall(txn);
                if (!controlFlag) break classify;
            }
            if (result == Result.EXTREMELY_SLOW) {
                txn.getContext().getMetrics().getVerySlowCount().add(1L, true);
                services.getSnapshotTracker().onVerySlow(txn);
                services.getMetricsReporter().onVerySlow(txn);
                if (!controlFlag) break classify;
            }
            if (result == Result.SLOW) {
                txn.getContext().getMetrics().getSlowCount().add(1L, true);
                services.getSnapshotTracker().onSlow(txn);
                services.getMetricsReporter().onSlow(txn);
                if (!controlFlag) break classify;
            }
            if (result == Result.BELOW_THRESHOLD) {
                txn.getContext().getMetrics().getNormalResponseTime().add(duration, true);
                services.getMetricsReporter().onNormal(duration, txn);
            }
        }

        if (log.isDebugEnabled()) {
            log.debug(strings[3] + context + strings[2] + duration + strings[5] + txn.getDisplayName() + strings[6] + evaluation.getMessage() + strings[4] + txn.getRequestGuid());
        }
    }

    private void recordSnapshot(MetricSnapshot txn) {
        com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.AbstractMetricService metricsService = this.context.getMetrics();
        // Thread-level figures are added only when thread metrics are enabled, and each of the six
        // aggregators is skipped when it is absent.
        if (txn.isThreadMetricsEnabled()) {
            MetricAggregator ma =
                    metricsService.getCpuTimeAggregator();
            if (null != ma) {
                ma.add(txn.getCpuTime());
            }

            ma = metricsService.getUserTimeAggregator();
            if (null != ma) {
                ma.add(txn.getUserTime());
            }

            ma = metricsService.getBlockedTimeAggregator();
            if (null != ma) {
                ma.add(txn.getBlockedTime());
            }

            ma = metricsService.getBlockedCountAggregator();
            if (null != ma) {
                ma.add(txn.getBlockedCount());
            }

            ma = metricsService.getWaitedTimeAggregator();
            if (null != ma) {
                ma.add(txn.getWaitedTime());
            }

            ma = metricsService.getWaitedCountAggregator();
            if (null != ma) {
                ma.add(txn.getWaitedCount());
            }
        }
    }

    public TransactionRecorder getRecorder() {
        return recorder;
    }

    public boolean isUserExperienceEnabled() {
        // True only once a tracker exists and holds marked entries; an empty tracker does not turn
        // the outcome into an error.
        return userExperienceTracker != null && userExperienceTracker.hasMarkedEntries();
    }

    public MetricsBuffer getUserExperienceTracker() {
        if (userExperienceTracker == null) {
            // The check is repeated under the lock so that concurrent first callers build only one
            // tracker, using the configuration current at that moment.
            synchronized (this) {
                if (userExperienceTracker == null) {
                    AgentConfiguration agentConfig = AgentConfiguration.getCurrent();
                    userExperienceTracker = new MetricsBuffer(context, services, agentConfig);
                }
            }
        }
        return userExperienceTracker;
    }

    /**
     * Whether errors were collected for the transaction.
     */
    public boolean isPresent() {
        // Turns true as soon as any tracker getter has run, even if no entries were marked, unlike
        // isUserExperienceEnabled.
        return userExperienceTracker != null;
    }

    /**
     * The errors of the transaction, collected for its user experience and snapshot.
     */
    public MetricsBuffer getDetails() {
        return getUserExperienceTracker();
    }

    /**
     * Returns the same lazily created tracker as getUserExperienceTracker, so calling it also
     * makes isPresent true.
     */
    public MetricsBuffer getErrorCollector() {
        return getUserExperienceTracker();
    }

    public MetricsBuffer getErrorTracker() {
        return getUserExperienceTracker();
    }

    /**
     * Whether the errors of this transaction are handed to the transaction of the same request
     * that it continues.
     */
    public boolean propagatesErrors() {
        return propagatesErrors;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    private static char[] applyMask(String s) {
        char[] cs = s.toCharArray();
        // Only single-character strings are XORed with 0x73; longer or empty strings pass through
        // unchanged before unmask.
        if (cs.length == 1) {
            cs[0] ^= 0x73;
        }
        return cs;
    }

    // reverses the per-position XOR mask of the message strings
    private static String unmask(char[] cs) {
        for (int i = 0; i < cs.length; i++) {
            int mask;
            // Keys cycle by position modulo 5 through 123, 90, 120, 114 and 115, so position 7
            // uses 120; the result is interned.
            switch (i % 5) {
                case 0:
                    mask = 123;
                    break;
                case 1:
                    mask = 90;
                    break;
                case 2:
                    mask = 120;
                    break;
                case 3:
                    mask = 114;
                    break;
                default:
                    mask = 115;
                    break;
            }
            cs[i] = (char) (cs[i] ^ mask);
        }
        return new String(cs).intern();
    }

}
