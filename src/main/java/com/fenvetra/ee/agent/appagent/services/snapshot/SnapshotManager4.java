/*
 * Starts and serves diagnostic snapshot sessions for business transactions. updateConfigurations
 * rebuilds a per-transaction CollectionState map from SLA-violation policies. checkSnapshots
 * compares each configured transaction's slow and error percentages with its thresholds and starts
 * a session on the shared SnapshotManager; the scheduling constructor hands this instance to a
 * task run after 60 seconds and every 60 seconds after that. evaluate runs per request and, while
 * a session's tracker still wants snapshots and the limiter grants a permit, returns a config
 * bound to that tracker. sendFailureDiagnostics starts failure sessions from reported failed
 * snapshots, using the same collector map.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentKernel;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackFilter;
import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.HotspotSettings;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.Limiter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TypedRequestCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.AbstractMetricService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.SnapshotCollectionPolicy;
import com.fenvetra.ee.rest.controller.request.BTConfiguration;
import com.fenvetra.ee.rest.controller.request.BTConfigurations;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.DateFormatter;
import com.fenvetra.ee.util.IdGenerator;
import com.fenvetra.ee.util.javaspecific.BoundedMap;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

public class SnapshotManager4 implements SnapshotStrategy {
    private static final Logger LOG;
    private final CallStackFilter callStack;
    private final AgentKernel kernel;
    /**
     * Holds open sessions and last-snapshot times per transaction id; isEligible and
     * sendFailureDiagnostics consult it so a transaction with an open session or a recorded
     * last-snapshot time is skipped.
     */
    private final SnapshotManager sessionManager;
    /**
     * Handle to the periodic check task; it is null on instances built with the two-argument
     * constructor, so setCollectionEnabled may only be called on instances built with the
     * scheduling constructor.
     */
    private final ScheduledTask scheduler;
    /**
     * Consulted by evaluate: once its limit is reached no transaction gets a snapshot, and
     * otherwise each snapshot must first acquire a permit for its transaction id.
     */
    private final Limiter samplingGate;
    /**
     * Keyed by transaction id and rebuilt wholesale by updateConfigurations; only transactions
     * whose policy enables SLA-violation collection get an entry, and checkSnapshots ignores
     * transactions without one.
     */
    private final BoundedMap<Long, CollectionState> collectors = new BoundedMap();
    // Encoded message strings, decoded once at class load.
    private static final String[] STRINGS = {decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars(""))};

    static {
        LOG = Logger.getLogger(decode(toChars("")));
    }

    /**
     * Schedules the check task before wiring a fresh SnapshotManager over the call-stack filter,
     * and takes the diagnostic request counter as the sampling gate.
     */
    public SnapshotManager4(CallStackFilter callStack, AgentKernel kernel, Scheduler scheduler) {
        boolean flag = AgentFlags.flag;
        this.callStack = callStack;
        this.scheduler = scheduler.scheduleAtFixedRate(new SnapshotRunnable(this), 60000L, 60000L, AgentTimeUnit.MILLISECONDS);
        this.sessionManager = new SnapshotManager(callStack);
        this.kernel = kernel;
        this.samplingGate = TypedRequestCounter.getDiagnosticCounter();
        if (flag) {
            int counter = AgentFlags.counter;
            counter++;
            AgentFlags.counter = counter;
        }
    }

    /**
     * Enables or disables the periodic task without cancelling it, then refreshes the agent
     * configuration.
     */
    public void setCollectionEnabled(boolean shouldCollect) {
        this.scheduler.setEnabled(shouldCollect);
        AgentConfiguration.getInstance().refresh();
    }

    /**
     * Builds an instance with no scheduled task, kernel or call-stack filter, taking the session
     * manager and limiter directly; such an instance never starts check passes by itself, and
     * event reporting from it receives a null kernel.
     */
    public SnapshotManager4(SnapshotManager sessionManager, Limiter samplingGate) {
        boolean flag = AgentFlags.flag;
        this.callStack = null;
        this.scheduler = null;
        this.sessionManager = sessionManager;
        this.kernel = null;
        this.samplingGate = samplingGate;
        if (AgentFlags.counter != 0) {
            AgentFlags.flag = !flag;
        }
    }

    public SnapshotPolicy getPolicy() {
        return SnapshotPolicy.DIAGNOSTIC_SESSION;
    }

    /**
     * Clears the map before repopulating it, so transactions missing from the new configurations,
     * or with SLA-violation collection disabled, lose their settings. When the agent flag is set,
     * only the first configuration is processed.
     */
    public void updateConfigurations(BTConfigurations btConfigurations) {
        boolean flag = AgentFlags.flag;
        this.collectors.clear();
        for (Long btid : btConfigurations.getConfigurations().keySet()) {
            SnapshotCollectionPolicy policy = btConfigurations.getConfigurations().get(btid).getPolicy();
            if (policy.isCollectSnapshotOnSLAViolationEnabled()) {
                // The snapshot count is multiplied by the duration in minutes as ints, e.g. 5
                // snapshots over 10 minutes give a maxSize of 50.
                int maxSize = policy.getNumberOfSnapshotsToCollectOnSLAViolation() * policy.getOnSLAViolationSnapshotCollectionDurationInMinutes();
                CollectionState state = new CollectionState(maxSize, policy.getOnSLAViolationSnapshotCollectionDurationInMinutes(), policy.getAutomaticSlowVolumePercentageThreshold(), policy.getAutomaticErrorVolumePercentageThreshold());
                state.setOutliersOnly(policy.isCollectOutliersOnlyOnSLAViolation());
                state.setSnapshotCount(policy.getNumberOfSnapshotsToCollectOnSLAViolation());
                state.setMaxOutlierAttempts(policy.getMaxAttemptsForOutliersOnSLAViolation());
                if (LOG.isDebugEnabled()) {
                    StringBuilder message = new StringBuilder();
                    message.append(STRINGS[5]);
                    message.append(btid);
                    message.append(STRINGS[6]);
                    message.append(btConfigurations.getConfigurations().get(btid));
                    message.append(STRINGS[2]);
                    message.append(maxSize);
                    message.append(STRINGS[4]);
                    message.append(STRINGS[3]);
                    message.append(policy.getOnSLAViolationSnapshotCollectionDurationInMinutes());
                    message.append(STRINGS[4]);
                    message.append(STRINGS[8]);
                    message.append(policy.getAutomaticSlowVolumePercentageThreshold());
                    message.append(STRINGS[7]);
                    message.append(policy.getAutomaticErrorVolumePercentageThreshold());
                    message.append("");
                    LOG.debug(message.toString());
                }
                this.collectors.put(btid, state);
            }
            if (flag) {
                break;
            }
        }
    }

    /**
     * Each map key is a transaction id whose value maps snapshot tokens to arrays holding an error
     * text at index 0 and an error GUID at index 1. Nothing happens unless diagnostic sessions are
     * enabled in HotspotSettings; transactions missing from the registry, or already holding a
     * session or a last-snapshot time, are skipped.
     */
    public void sendFailureDiagnostics(Map<Long, Map<Long, String[]>> btFailedSnapshots) {
        boolean flag = AgentFlags.flag;
        if (!HotspotSettings.isDiagSessionEnabled()) {
            return;
        }
        for (Long btId : btFailedSnapshots.keySet()) {
            long btid = btId.longValue();
            TransactionContext ctx = TransactionMonitorAgentService.getInstance().getBusinessTransactionRegistry().getTransactionById(Long.valueOf(btid));
            if (ctx == null && !flag) {
                continue;
            }
            if (this.sessionManager.hasSnapshot(btid) || this.sessionManager.hasLastSnapshotTime(btid)) {
                LOG.info(STRINGS[11] + btid + STRINGS[10]);
                if (!flag) {
                    continue;
                }
            }
            // The error texts of all tokens are joined into one snippet after a leading string,
            // while errorGuid ends up holding the GUID of the last token in the map's iteration
            // order.
            Map<Long, String[]> errorDetails = (Map) btFailedSnapshots.get(Long.valueOf(btid));
            StringBuilder errorSnippet = new StringBuilder();
            errorSnippet.append(STRINGS[9]);
            String errorGuid = null;
            for (Long snapshotToken : errorDetails.keySet()) {
                errorSnippet.append(errorDetails.get(snapshotToken)[0]).append("");
                errorGuid = errorDetails.get(snapshotToken)[1];
                if (flag) {
                    break;
                }
            }
            errorSnippet.append("");
            LOG.info(STRINGS[12] + btid + "");
            // The collector entry is null when the transaction has no SLA-violation settings and
            // is passed through unchanged.
            this.sessionManager.startSnapshot(SnapshotPolicy.POLICY_FAILURE_DIAGNOSTIC_SESSION, ctx, errorSnippet.toString(), this.collectors.get(Long.valueOf(btid)), errorGuid);
            if (flag) {
                return;
            }
        }
    }

    /**
     * The limiter is tested before the tracker lookup, so an exhausted gate costs no lookup. The
     * btId argument serves as the transaction id both for finding the tracker and for the permit.
     */
    public SnapshotConfig2 evaluate(TransactionContext4 context, long btId) {
        if (this.samplingGate.isLimitReached()) {
            return SnapshotConfig2.defaultInstance;
        }
        SnapshotTracker tracker = this.sessionManager.getSnapshot(btId);
        if (tracker != null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(STRINGS[33] + btId);
            }
            // shouldSnapshot is evaluated first, so a tracker that is done takes no permit, and
            // recordSnapshot runs only after a permit is granted, so a denied permit leaves the
            // tracker's count unchanged.
            if (tracker.shouldSnapshot() && this.samplingGate.tryAcquire(btId)) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(STRINGS[32] + tracker.getLabel() + STRINGS[31] + tracker.getPolicy() + "");
                }
                tracker.recordSnapshot();
                // The config carries the tracker's label and policy, the tracker itself and its
                // identifier.
                return new SnapshotConfig2(true, tracker.getLabel(), tracker.getPolicy(), tracker, tracker.getIdentifier());
            }
        }
        return SnapshotConfig2.defaultInstance;
    }

    /**
     * Returns at once when the session manager is full; otherwise it walks every registered
     * transaction and re-tests fullness before each one, since sessions started earlier in the
     * same pass can fill it. For a transaction with collector settings that passes isEligible, the
     * slow test runs first and the error test only when no slow session was started, so each
     * transaction gets at most one new session per pass.
     */
    private void checkSnapshots() {
        boolean flag = AgentFlags.flag;
        if (LOG.isTraceEnabled()) {
            LOG.trace(STRINGS[39]);
        }
        if (this.sessionManager.isFull()) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(STRINGS[36] + SnapshotManager2.maxPendingSnapshots + STRINGS[38]);
            }
            return;
        }
        // One timestamp for the whole pass, used in every message built below.
        long now = Clock.now();
        for (Long btid : TransactionMonitorAgentService.getInstance().getBusinessTransactionRegistry().getTransactionsById().keySet()) {
            if (LOG.isTraceEnabled()) {
                LOG.trace(STRINGS[40] + btid + STRINGS[41] + DateFormatter.formatTime(now));
            }
            if (this.sessionManager.isFull()) {
                // With debug logging off it returns at once; otherwise it logs the full state
                // first, then returns.
                if (!LOG.isDebugEnabled()) {
                    return;
                }
                LOG.debug(STRINGS[36] + SnapshotManager2.maxPendingSnapshots + STRINGS[38]);
                if (!flag) {
                    return;
                }
            }
            TransactionContext ctx = TransactionMonitorAgentService.getInstance().getBusinessTransactionRegistry().getTransactionById(btid);
            AbstractMetricService metricService = ctx.getMetrics();
            CollectionState state = this.collectors.get(btid);
            if (state != null) {
                long volume = metricService.getCallCount().getSum();
                if (LOG.isTraceEnabled()) {
                    LOG.trace(STRINGS[42] + btid + STRINGS[37] + volume);
                }
                if (isEligible(btid.longValue(), metricService) || flag) {
                    // errorMode is set once a slow session has been started, and it suppresses the
                    // error test.
                    boolean errorMode = false;
                    String message = slowReason(btid.longValue(), volume, metricService, state.getSlowThreshold(), now);
                    if (message != null) {
                        recordSlowSnapshot(btid.longValue(), message, ctx, state);
                        errorMode = true;
                    }
                    if (!errorMode) {
                        message = errorReason(btid.longValue(), volume, metricService, state.getErrorThreshold(), now);
                        if (message != null) {
                            recordErrorSnapshot(btid.longValue(), message, ctx, state);
                        }
                    }
                }
            }
            if (flag) {
                break;
            }
        }
    }

    /**
     * Returns a reason message when the share of slow, very slow and stalled calls in the volume
     * exceeds slowThreshold, else null. A zero volume or a zero threshold disables the test, which
     * also avoids dividing by zero, and a slow total above the volume is logged as a warning and
     * ignored. The percentage is truncated to int before the strict comparison: 7 slow calls out
     * of 40 make 17.5 %, compared as 17, so a threshold of 17 does not trigger but 16 does.
     */
    private String slowReason(long btid, long volume, AbstractMetricService metricService, int slowThreshold, long now) {
        if (volume == 0 || slowThreshold == 0) {
            if (LOG.isTraceEnabled()) {
                LOG.trace(STRINGS[21] + volume + STRINGS[4] + STRINGS[55] + slowThreshold + "");
            }
            return null;
        }
        long sum = (metricService.getSlowCount().getSum() + metricService.getVerySlowCount().getSum()) + metricService.getStallCount().getSum();
        if (sum > volume) {
            LOG.warn(STRINGS[56] + sum + STRINGS[4] + STRINGS[23] + volume + STRINGS[20]);
            return null;
        }
        float percentSlow = (((float) sum) / ((float) volume)) * 100.0f;
        if (LOG.isDebugEnabled()) {
            LOG.debug(STRINGS[14] + btid + "");
            LOG.debug(STRINGS[24] + volume + STRINGS[49] + sum + STRINGS[4] + STRINGS[54] + (int) percentSlow + STRINGS[4] + STRINGS[52] + slowThreshold + "");
        }
        if ((int) percentSlow > slowThreshold) {
            LOG.info(STRINGS[18] + btid + STRINGS[51] + STRINGS[22] + volume + STRINGS[50] + sum + "");
            // The message holds the truncated percentage, the slow total, the volume and the
            // formatted date of the pass.
            StringBuilder message = new StringBuilder();
            message.append((int) percentSlow);
            message.append(STRINGS[25]);
            message.append(sum);
            message.append("");
            message.append(volume);
            message.append(STRINGS[53]);
            message.append(DateFormatter.formatDate(now));
            message.append(STRINGS[13]);
            return message.toString();
        }
        return null;
    }

    /**
     * Uses the same scheme as slowReason, but counts errors alone: 3 errors out of 20 calls make
     * 15.0 %, which triggers for a threshold of 14 but not for 15. Here the over-volume warning is
     * written only when debug logging is enabled.
     */
    private String errorReason(long btid, long volume, AbstractMetricService metricService, int errorThreshold, long now) {
        if (volume == 0 || errorThreshold == 0) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(STRINGS[21] + volume + STRINGS[4] + STRINGS[30] + errorThreshold + "");
            }
            return null;
        }
        long sum = metricService.getErrorCount().getSum();
        if (sum > volume) {
            if (LOG.isDebugEnabled()) {
                LOG.warn(STRINGS[15] + sum + STRINGS[4] + STRINGS[23] + volume + STRINGS[20]);
            }
            return null;
        }
        float percentError = (((float) sum) / ((float) volume)) * 100.0f;
        if (LOG.isDebugEnabled()) {
            LOG.debug(STRINGS[14] + btid + "");
            LOG.debug(STRINGS[24] + volume + "" + STRINGS[26] + sum + "" + STRINGS[19] + percentError + STRINGS[28] + STRINGS[29] + errorThreshold + "");
        }
        if ((int) percentError > errorThreshold) {
            LOG.info(STRINGS[18] + btid + STRINGS[27] + STRINGS[22] + volume + STRINGS[16] + sum + "");
            StringBuilder message = new StringBuilder();
            message.append((int) percentError);
            message.append(STRINGS[25]);
            message.append(sum);
            message.append("");
            message.append(volume);
            message.append(STRINGS[17]);
            message.append(DateFormatter.formatDate(now));
            message.append(STRINGS[13]);
            return message.toString();
        }
        return null;
    }

    /**
     * True only when metric data exists, the call count is at least the service's minimum volume
     * (a count equal to the minimum passes), and the session manager holds neither an open session
     * nor a last-snapshot time for this transaction.
     */
    private boolean isEligible(long btid, AbstractMetricService metricService) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(STRINGS[48] + btid + "");
        }
        if (metricService.getMetricData() == null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(STRINGS[44]);
            }
            return false;
        } else if (metricService.getCallCount().getSum() < TransactionMonitorAgentService.getInstance().getMinimumVolume()) {
            if (LOG.isTraceEnabled()) {
                LOG.trace(STRINGS[46] + metricService.getCallCount().getSum() + STRINGS[4] + STRINGS[43] + TransactionMonitorAgentService.getInstance().getMinimumVolume() + "");
            }
            return false;
        } else if (this.sessionManager.hasSnapshot(btid)) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(STRINGS[45]);
            }
            return false;
        } else if (!this.sessionManager.hasLastSnapshotTime(btid)) {
            return true;
        } else {
            if (LOG.isDebugEnabled()) {
                LOG.debug(STRINGS[47]);
            }
            return false;
        }
    }

    /**
     * A fresh GUID is passed both to the slow event report and to the session started right after,
     * so the reported event and the session share one id.
     */
    private void recordSlowSnapshot(long btid, String message, TransactionContext ctx, CollectionState state) {
        String eventMessage = STRINGS[35] + message;
        LOG.info(STRINGS[34] + btid + "");
        long currentTime = Clock.now();
        String snapshotGUID = newGuid();
        DiagnosticSessionEvents.reportSlowDiagnostic(this.kernel, btid, state, eventMessage, currentTime, snapshotGUID);
        this.sessionManager.startSnapshot(SnapshotPolicy.SLOW_DIAGNOSTIC_SESSION, ctx, message, state, snapshotGUID);
    }

    /**
     * Follows the same steps as recordSlowSnapshot under the error policy, except that the info
     * log is written after the event is reported.
     */
    private void recordErrorSnapshot(long btid, String message, TransactionContext ctx, CollectionState state) {
        String eventMessage = STRINGS[0] + message;
        long currentTime = Clock.now();
        String snapshotGUID = newGuid();
        DiagnosticSessionEvents.reportErrorDiagnostic(this.kernel, btid, state, eventMessage, currentTime, snapshotGUID);
        LOG.info(STRINGS[1] + btid + "");
        this.sessionManager.startSnapshot(SnapshotPolicy.ERROR_DIAGNOSTIC_SESSION, ctx, message, state, snapshotGUID);
    }

    private String newGuid() {
        return IdGenerator.generate();
    }

    /**
     * Returns the identifier of the transaction's current session tracker, or null when the
     * transaction has no open session.
     */
    public String getSnapshotKey(long btId) {
        SnapshotTracker tracker = this.sessionManager.getSnapshot(btId);
        if (tracker != null) {
            return tracker.getIdentifier();
        }
        return null;
    }

    /**
     * These package-level accessors let code holding an instance reach the session manager, run a
     * check pass and share the logger.
     */
    static SnapshotManager getSessionManager(SnapshotManager4 strategy) {
        return strategy.sessionManager;
    }

    static void runCheck(SnapshotManager4 strategy) {
        strategy.checkSnapshots();
    }

    static Logger getLogger() {
        return LOG;
    }

    /**
     * Arrays of any length other than one come back unchanged; a single character is XORed with
     * 0x6f before decode runs.
     */
    private static char[] toChars(String s) {
        char[] cs = s.toCharArray();
        if (cs.length == 1) {
            cs[0] ^= 0x6f;
        }
        return cs;
    }

    // XORs each character with a five-value rotating key.
    private static String decode(char[] cs) {
        // Works in place on the array it is given and interns the result, so equal decoded strings
        // share one instance.
        int length = cs.length;
        char[] cs1 = cs;
        for (int i1 = 0; (length = length) > i1; i1++) {
            char[] cs2 = cs1;
            int i2 = i1;
            char c = cs2[i2];
            int i3;
            switch (i1 % 5) {
                case 0:
                    i3 = 69;
                    break;
                case 1:
                    i3 = 88;
                    break;
                case 2:
                    i3 = 13;
                    break;
                case 3:
                    i3 = 100;
                    break;
                default:
                    i3 = 111;
                    break;
            }
            cs2[i2] = (char) (c ^ i3);
        }
        return new String(cs1).intern();
    }
}
