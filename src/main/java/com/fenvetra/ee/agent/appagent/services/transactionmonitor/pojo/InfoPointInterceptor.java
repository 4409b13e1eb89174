/*
 * Times methods marked as information points and turns each call into metrics.
 * onMethodBeginTracked returns a start time as execution data, or null when the account profile
 * disables information points. onMethodEndTracked computes the elapsed time from that value, may
 * prepare a transaction for snapshots, and hands the call to InfoPointDispatcher. reportInfoPoint
 * handles a single probe: it checks the match condition, records call and error counts, adds
 * snapshot data to the context, and records each custom metric gathered from the call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;



import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.config.xml.AppAgentConfiguration;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.DataGatherFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.util.AgentRuntimeFlags;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.ee.controller.api.dto.AccountProfile;
import com.fenvetra.ee.controller.api.dto.InfoPointMetricDefinition;
import com.fenvetra.util.org.apache.log4j.Logger;

public class InfoPointInterceptor extends AbstractInterceptor
{
    private final static String NAME =
        decodeString(xorChars(""));

    private final static String DESCRIPTION =
        decodeString(xorChars(""));

    private static final Logger logger = Logger.getLogger(decodeString(xorChars("")));

    /**
     * A String.format pattern that takes the metric id and the raw value that failed to parse.
     */
    private final static String INVALID_METRIC_VALUE_FORMAT = decodeString(xorChars(""));

    private static final String[] messages = {
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars(""))
    };

    public int getInterceptorId()
    {
        return FastInterceptorClassRegistry.getInfoPointInterceptorId();
    }

    /**
     * All three flags are true, so parameters reach the begin hook and the return value reaches
     * the end hook; reportInfoPoint gathers metric values from both.
     */
    public boolean shouldCallOnMethodEnd()
    {
        return true;
    }

    public boolean shouldPassParamsToOnMethodBegin()
    {
        return true;
    }

    public boolean shouldPassReturnValueToOnMethodEnd()
    {
        return true;
    }

    public String getName()
    {
        return NAME;
    }

    public String getDescription()
    {
        return DESCRIPTION;
    }

    /**
     * The returned start time becomes executionData at method end. A null profile counts as
     * enabled.
     */
    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName,
        Object[] params, int interceptorExecutionDataId)
    {
        AccountProfile profile = AppAgentConfiguration.getAccountProfile();
        if (profile != null && !profile.isInformationPointsEnabled()) {
            return null;
        } else {
            return com.fenvetra.ee.util.Clock.now();
        }
    }

    @Override
    public void onMethodEndTracked(Object invokedObject, Object returnValue, String className, String methodName, Object[] params, Throwable exception, Object executionData, int interceptorExecutionDataId)
    {
        AccountProfile profile = AppAgentConfiguration.getAccountProfile();

        if (logger.isTraceEnabled()) {
            logger.trace(messages[2] + className +
                "" + methodName);
        }

        // The profile is checked again at method end, so a call in progress when information
        // points are disabled records nothing.
        if (profile != null && !profile.isInformationPointsEnabled()) {
            if (logger.isTraceEnabled()) {
                logger.trace(messages[1] + profile);
            }
            return;
        }

        // Null execution data means the begin hook returned null, so there is no start time to
        // measure from.
        if (executionData == null) {
            logger.trace(messages[0]);
            return;
        }

        long startTime = (Long) executionData;
        // Elapsed time is narrowed to int; for example, a start of 1000 and a current reading of
        // 1250 give 250.
        int msToCompleteExecution = (int) (com.fenvetra.ee.util.Clock.now() - startTime);
        TransactionMonitor monitor = TransactionMonitorAgentService.getTransactionMonitor();
        TransactionContext4 context = monitor.getCurrentContext();
        // With no current transaction and info-point snapshots on, a transaction is prepared. The
        // context passed on is still the value read before, which may be null.
        if (context == null && SnapshotManager2.infoPointSnapshotsEnabled) {
            monitor.prepareTransaction();
        }

        InfoPointDispatcher.dispatchToProbes(interceptorExecutionDataId, invokedObject, className, methodName, params, exception, returnValue, msToCompleteExecution, context, logger);
    }

    /**
     * A null probe is logged at trace level and skipped.
     */
    static void reportInfoPoint(InfoPointProbe probe, Object invokedObject, String className, String methodName, Object[] params,
        Throwable thrown, Object returnValue, int interceptorExecutionDataId, TransactionContext4 context)
    {
        boolean nestedBreak = AgentRuntimeFlags.infoPointFlag;
        if (probe == null) {
            if (logger.isTraceEnabled()) {
                logger.trace(messages[3]);
            }
            return;
        }

        // A failed match condition skips the probe. The only exception is when debug logging is on
        // and infoPointFlag is set: the call is then still recorded.
        if (!DataGatherFilter.matchesConditions(probe.getMatchCondition(), invokedObject, className, methodName, params, thrown, returnValue)) {
            if (!logger.isDebugEnabled()) return;
            logger.debug(messages[5] + probe.getName() + "");
            if (!nestedBreak) return;
        }

        if (logger.isDebugEnabled()) {
            logger.debug(messages[4] + probe.getName() + "");
        }

        // Counts the call under the probe's name and marks whether it threw.
        TransactionMonitorAgentService.getTransactionMonitor().getInfoPointMetrics().recordMetrics(interceptorExecutionDataId, thrown != null, probe.getName(), probe);

        if (SnapshotManager2.infoPointSnapshotsEnabled) {
            // Snapshot data is attached only when a context exists; otherwise only the metrics are
            // kept.
            if (context != null) {
                context.addInfoPointData(probe.getTransactionData(), interceptorExecutionDataId);
            }
        }

        InfoPointMetricDefinition[] metrics = probe.getMetricDefinitions();

        // Each value is gathered as text, parsed as a double and truncated to long, so "12.7"
        // records 12. An empty value records nothing.
        for (InfoPointMetricDefinition metric : metrics) {
            String metricValue = DataGatherFilter.gatherString(invokedObject, className, methodName, params, returnValue, metric.getMethodDataGathererConfig(), true);

            if (com.fenvetra.ee.util.string.StringUtils.isNotEmpty(metricValue)) {
                try {
                    long value = (long) Double.parseDouble(metricValue);
                    // AVERAGE rollups go to the average series; every other rollup goes to the
                    // per-minute series.
                    if (metric.getMetricTimeRollupType() == MetricTimeRollupType.AVERAGE) {
                        TransactionMonitorAgentService.getTransactionMonitor().getInfoPointMetrics().recordAverageResponseTime(metric.getName(), value, probe.getName(), probe);
                        if (nestedBreak) {
                            TransactionMonitorAgentService.getTransactionMonitor().getInfoPointMetrics().recordCallsPerMinute(metric.getName(), value, probe.getName(), probe);
                        }
                    } else {
                        TransactionMonitorAgentService.getTransactionMonitor().getInfoPointMetrics().recordCallsPerMinute(metric.getName(), value, probe.getName(), probe);
                    }
                } catch (NumberFormatException nfe) {
                    // Only the first parse failure reported to the monitor is logged at warn level
                    // and flagged. Later failures appear only at debug level.
                    if (!TransactionMonitorAgentService.getTransactionMonitor().getInfoPointMetrics().isParseErrorReported()) {
                        logger.warn(String.format(INVALID_METRIC_VALUE_FORMAT, metric.getMetricId(), metricValue));
                        TransactionMonitorAgentService.getTransactionMonitor().getInfoPointMetrics().setParseErrorReported();
                        if (!nestedBreak) continue;
                    }
                    if (logger.isDebugEnabled()) {
                        logger.debug(String.format(INVALID_METRIC_VALUE_FORMAT, metric.getMetricId(), metricValue));
                    }
                }
            }
            if (nestedBreak) {
                break;
            }
        }
    }

    /**
     * A one-character input has that character XORed with a fixed key; any other input is returned
     * unchanged.
     */
    private static char[] xorChars(String val) {
        final char[] chars = val.toCharArray();
        if (chars.length == 1) chars[0] ^= 0x59;
        return chars;
    }

    /**
     * XORs each character in place with a key chosen by its index modulo 5, then interns the
     * result.
     */
    private static String decodeString(final char[] s) {
        for (int index = 0, length = s.length; length > index; ++index) s[index] ^= index % 5 == 0 ? 0x7e : index % 5 == 1 ? 0x4e : index % 5 == 2 ? 0x3a : index % 5 == 3 ? 0x36 : 0x59;
        return new String(s).intern();
    }
}
