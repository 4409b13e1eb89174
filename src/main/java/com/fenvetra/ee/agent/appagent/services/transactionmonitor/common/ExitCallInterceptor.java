/*
 * Tracks outbound exit calls made inside a monitored transaction, one exit point type per concrete
 * subclass. onMethodBeginTracked creates or reuses a pending ExitCall on the thread's parent or
 * request context, resolves its backend and gives it a sequence. onMethodEndTracked later stops
 * the timer, records metrics, builds a SnapshotExitCall and clears the pending slot. The pending
 * exit call on the ExecutionContext is the state the two callbacks share, so begin must run before
 * end on the same context, and nested interceptions reuse the pending call instead of creating
 * another. AgentFlags.legacyMode switches several branches so that they also run extra reporting
 * steps.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorDetails;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExecutionContext;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EumSinkImpl;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JdbcTransactionTracker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.NetworkTransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallResult;
import com.fenvetra.ee.agent.appagent.services.AgentSettings;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.JdbcObjectDetector;
import com.fenvetra.ee.util.ConstantKeys;
import com.fenvetra.ee.util.DateFormatter;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Level;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class holds no instance fields: per-call state lives on the thread's execution context, and
 * subclasses supply type-specific behaviour through the abstract hooks below.
 */
public abstract class ExitCallInterceptor extends AbstractInterceptor {

    /**
     * The value is assigned in the static block after STRINGS, because the logger name is built
     * with the same decode helpers.
     */
    private static final Logger LOG;
    /**
     * Sentinel returned by the default getCustomExitPointId; hasCustomExitPointId compares against
     * it, so an id of -1 counts as no custom id, while 0 still counts as one.
     */
    protected static final long NOT_SET = -1;

    /**
     * Begin needs the arguments, because they are forwarded to createExitCallState, the backend
     * handler and captureEntry.
     */
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    /**
     * End must be called, because that is where the pending exit call is timed, reported and
     * cleared; without it the pending slot would stay set.
     */
    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    /**
     * End needs the return value, because backend resolution, capture and JDBC tracking inspect
     * it.
     */
    public boolean shouldPassReturnValueToOnMethodEnd() {
        return true;
    }

    public Object onMethodBeginTracked(
            Object invokedObject,
            String invokedClassName,
            String invokedMethodName,
            Object[] invokedMethodParams, int invocationId) {

        // The effective level is read once, and both flags are derived from it, so later log
        // guards do not query the logger again. DEBUG.isGreaterOrEqual(level) is true when the
        // effective level is DEBUG or finer.
        final Level logLevel = LOG.getEffectiveLevel();
        boolean isDebugEnabled = Level.DEBUG.isGreaterOrEqual(logLevel);
        boolean isTraceEnabled = Level.TRACE.isGreaterOrEqual(logLevel);

        if (isTraceEnabled) {
            LOG.trace(STRINGS[18] + (invokedObject != null ? invokedObject.toString() : STRINGS[17]) + STRINGS[15] + invokedClassName + STRINGS[8] + invokedMethodName + STRINGS[5] + Integer.toString(invocationId));
        }

        // Begin reads parent and request from the thread context, while end reads them through
        // getCurrentParent and getCurrentRequest.
        TransactionMonitor txMon = TransactionMonitorAgentService.getTransactionMonitor();
        TransactionContext2 txMonTC = txMon.getThreadContext();
        TransactionContext4 parent = txMonTC.getParent();

        TransactionContext3 request = txMonTC.getRequest();
        // With no parent and no request that matched a servlet, there is no transaction to attach
        // the call to. The call is optionally captured as an orphan, runCleanup runs, and null is
        // returned. The matching guard in onMethodEndTracked only tests the request for null, not
        // isServletMatched.
        if (parent == null && (request == null || !request.isServletMatched())) {
            if (shouldCaptureEntry(invocationId) && txMon.isOrphanCaptureEnabled()) {
                captureEntry(invokedObject, invokedClassName, invokedMethodName, invokedMethodParams, null, null, null, invocationId);
            }
            runCleanup();
            // no active transaction to add the exit call to, so return
            if (isDebugEnabled) {
                LOG.debug(STRINGS[14] + invokedClassName + STRINGS[7] + invokedMethodName);
            }
            return null;
        }

        // skip if the exit point has been disabled
        if (shouldSkip(parent)) {
            if (isDebugEnabled) {
                LOG.debug(STRINGS[23]);
            }
            return null;
        }

        // only an exit call state created by this invocation is returned
        ExitCall createdExitCall = null;

        try {
            // The parent takes precedence. The request is used only when there is no parent, and
            // the guard above ensures it is then non-null.
            ExecutionContext txc = parent;
            if (parent == null) {
                txc = request;
            }
            // A non-null pending call means an outer interception on this context has already
            // begun an exit call, so this invocation joins it instead of starting another.
            ExitCall exitCallState = txc.getPendingExitCall();

            boolean initExitCall = false;
            if (exitCallState == null) {
                initExitCall = true;
                // The subclass may return null to decline tracking this call, and then nothing is
                // stored on the context.
                exitCallState = createExitCallState(txMonTC, this, invokedObject, invokedClassName, invokedMethodName, invokedMethodParams, invocationId);
                if (isTraceEnabled) {
                    LOG.trace(STRINGS[16] + parent + STRINGS[6] + MethodExecutionEnvironment.toString(invokedObject, invokedClassName, invokedMethodName, invokedMethodParams, null, null) + STRINGS[22] + exitCallState);
                }
                if (null == exitCallState) {
                    if (isDebugEnabled) {
                        LOG.debug(STRINGS[24]);
                    }
                    return null;
                }
                // The call is stored before backend resolution so that the end callback and nested
                // calls on this context find it.
                txc.setPendingExitCall(exitCallState);
                createdExitCall = exitCallState;
            } else {
                if (isTraceEnabled) {
                    LOG.trace(STRINGS[10] + parent + STRINGS[6] + MethodExecutionEnvironment.toString(invokedObject, invokedClassName, invokedMethodName, invokedMethodParams, null, null) + "");
                }
            }

            // Compute the backend for this exit call.
            if (requiresBackend(exitCallState)) {
                if (isDebugEnabled) {
                    LOG.debug(STRINGS[20] + exitCallState.getBackend());
                }
                if (exitCallState.getBackend() == null && exitCallState.getExitCallInfo() == null) {
                    // On failure the call is still reported, and then the pending slot is cleared,
                    // so the end callback finds nothing and returns early.
                    if (!attemptBackendResolution(exitCallState, invokedObject, invokedClassName,
                            invokedMethodName, invokedMethodParams, null, null, parent)) {
                        if (shouldCaptureEntry(invocationId)) {
                            reportExitCall(parent, exitCallState, invokedObject, invokedClassName,
                                    invokedMethodName, invokedMethodParams, null, null, invocationId);
                        }

                        txc.setPendingExitCall((ExitCall) null);

                        if (isDebugEnabled) {
                            LOG.debug(STRINGS[9]);
                        }
                        return null;
                    }
                }
            }

            // Only the creating invocation assigns a sequence, notifies the snapshot service and
            // opens a network-monitor exit call, so nested joins do not count the call twice. The
            // snapshot service is notified only for synchronous calls on a snapshot-enabled parent
            // whose exit calls are not suppressed.
            if (initExitCall) {
                exitCallState.setSequence(txc.nextSequence());

                if (parent != null && parent.isSnapshotEnabled() &&
                        !exitCallState.isAsync() && !parent.isExitCallsSuppressed()) {
                    txMon.getSnapshotService().handleExitCall(parent, getExitPointType(), exitCallState);
                }

                NetworkTransactionMonitor networkTransactionMonitor = txMon.getNetworkMonitor();
                if (networkTransactionMonitor.isActive()) {
                    networkTransactionMonitor.beginExitCall();
                }
            }

            // reportExitCall checks isCaptured, so repeated calls here for the same exit call
            // capture it at most once per path.
            if (shouldCaptureEntry(invocationId)) {
                reportExitCall(parent, exitCallState, invokedObject, invokedClassName,
                        invokedMethodName, invokedMethodParams, null, null, invocationId);
            }

            if (isDebugEnabled) {
                LOG.debug(STRINGS[19] + exitCallState);
            }
        } catch (Throwable t) {
            LOG.error(STRINGS[21] + MethodExecutionEnvironment.toString(invokedObject, invokedClassName, invokedMethodName, invokedMethodParams, null, null) +
                    STRINGS[13] + getExitPointType() + STRINGS[12] + parent, t);
        }

        if (isTraceEnabled) {
            LOG.trace(STRINGS[11] + createdExitCall);
        }
        return createdExitCall;
    }

    protected abstract ExitCall createExitCallState(TransactionContext2 txMonTC, ExitCallInterceptor aThis, Object invokedObject, String invokedClassName, String invokedMethodName, Object[] invokedMethodParams, int invocationId);

    /**
     * Does nothing when the exit point settings exclude this call or capture is disabled on the
     * thread. With a backend, it captures once and, outside legacy mode, returns. In legacy mode
     * it falls through, but the second block sees isCaptured and skips. Without a backend, the
     * call is marked deferred before it is captured.
     */
    private void reportExitCall(
            TransactionContext4 parent, ExitCall exitCallState,
            Object invokedObject, String invokedClassName, String invokedMethodName,
            Object[] params, Throwable throwable, Object o, int invocationId) {
        TransactionMonitor txMon = TransactionMonitorAgentService.getTransactionMonitor();
        TransactionContext2 txMonTC = txMon.getThreadContext();
        if (!txMon.getExitPointSettings().isExcluded(getExitPointType(), exitCallState) && !txMonTC.isCaptureDisabled()) {
            if (exitCallState.getBackend() != null) {
                if (exitCallState.isCaptured()) {
                    return;
                }
                captureEntry(invokedObject, invokedClassName, invokedMethodName, params, throwable, o, parent, invocationId);
                exitCallState.setCaptured(true);
                if (!AgentFlags.legacyMode) {
                    return;
                }
            }

            if (!exitCallState.isCaptured()) {
                exitCallState.setDeferred(true);
                captureEntry(invokedObject, invokedClassName, invokedMethodName, params, throwable, o, parent, invocationId);
                exitCallState.setCaptured(true);
            }
        }
    }

    /**
     * Finishes the exit call begun on the same context. Only the invocation that isTriggeredBy
     * identifies does the timing, reporting and clearing; other nested invocations only report
     * their own capture.
     */
    public void onMethodEndTracked(
            Object invokedObject,
            Object invokedMethodReturn,
            String invokedClassName, String invokedMethodName,
            Object[] params, Throwable invokedMethodThrew,
            final Object identificationWhoTriggeredThis, int invocationId) {
        final Level logLevel = LOG.getEffectiveLevel();
        boolean isDebugEnabled = Level.DEBUG.isGreaterOrEqual(logLevel);
        boolean isTraceEnabled = Level.TRACE.isGreaterOrEqual(logLevel);

        TransactionMonitor txMonitor = TransactionMonitorAgentService.getTransactionMonitor();

        if (isTraceEnabled) {
            LOG.trace(STRINGS[43] + (invokedObject != null ? invokedObject.toString() : STRINGS[17]) +
                    STRINGS[47] + (identificationWhoTriggeredThis != null ? identificationWhoTriggeredThis.toString() : STRINGS[17]) +
                    STRINGS[15] + invokedClassName + STRINGS[8] + invokedMethodName + STRINGS[5] + Integer.toString(invocationId));
        }

        TransactionContext4 parent = txMonitor.getCurrentParent();
        TransactionContext3 request = txMonitor.getCurrentRequest();
        // With no context at all, the call can only be captured as an orphan, and any thrown error
        // is sent to the error collector without an exit-call description.
        if (parent == null && request == null) {
            if (shouldCaptureExit(invocationId) && txMonitor.isOrphanCaptureEnabled()) {
                captureEntry(invokedObject, invokedClassName, invokedMethodName, params, invokedMethodThrew, invokedMethodReturn, null, invocationId);
            }
            if (invokedMethodThrew != null) {
                ErrorDetails ed = ErrorFactory.create(invokedMethodThrew, null);
                txMonitor.getErrorCollector().addError(ed);
            }

            if (isDebugEnabled) {
                LOG.debug(STRINGS[14] + invokedClassName + STRINGS[7] + invokedMethodName);
            }
            return;
        }

        ExecutionContext txc = parent;
        if (parent == null) {
            txc = request;
        }

        ExitCall exitCall = txc.getPendingExitCall();

        if (isDebugEnabled) {
            LOG.debug(STRINGS[40] + (exitCall != null ? exitCall.toString() : STRINGS[17]));
        }

        // No pending call means begin declined, skipped or failed resolution for this context, so
        // there is nothing to finish.
        if (exitCall == null) {
            if (isDebugEnabled) {
                LOG.debug(STRINGS[44]);
            }
            return;
        }

        // collectDetails depends only on the exit point type, through AgentFlags.
        boolean collectDetails = AgentFlags.collectsDetails(getExitPointType());

        // This becomes false only on the deferred-resolution failure path. The finally block reads
        // it to avoid storing an exit call whose backend was never resolved.
        boolean isPendingExitCallCleared = true;
        try {
            // shouldDeferExit lets a subclass postpone backend resolution until end, when the
            // return value and any throwable are available; the default never defers.
            if (shouldDeferExit(exitCall)) {
                if (exitCall.getBackend() == null && exitCall.getExitCallInfo() == null) {
                    if (!attemptBackendResolution(exitCall, invokedObject, invokedClassName,
                            invokedMethodName, params, invokedMethodThrew, invokedMethodReturn, txc)) {
                        if (shouldCaptureExit(invocationId)) {
                            reportExitCall(parent, exitCall, invokedObject, invokedClassName,
                                    invokedMethodName, params, invokedMethodThrew, invokedMethodReturn, invocationId);
                        }
                        // The return below still runs the finally block, so a triggering
                        // invocation clears the pending slot even when resolution failed.
                        if (parent != null) {
                            txMonitor.getSnapshotService().clearPending(parent);
                        }
                        if (isDebugEnabled) {
                            LOG.debug(STRINGS[41]);
                        }
                        isPendingExitCallCleared = false;
                        return;
                    }
                }
            }

            if (shouldCaptureExit(invocationId)) {
                reportExitCall(parent, exitCall, invokedObject, invokedClassName,
                        invokedMethodName, params, invokedMethodThrew, invokedMethodReturn, invocationId);
            }

            // Re-entrant end callbacks for the same exit call fail this test, which keeps the
            // timer from stopping more than once.
            if (exitCall.isTriggeredBy(identificationWhoTriggeredThis)) {
                try {
                    exitCall.stopTimer();

                    ErrorDetails ed = null;
                    // The value from getDuration is passed on as the elapsed-time argument.
                    // processExitCall and createExitCall receive it in their invocationId
                    // parameter and compare it against the slow thresholds.
                    int numErrors = exitCall.getDuration();
                    // ed is non-null exactly when the method threw, which reportMetrics relies on
                    // when it adds ed to the error collector.
                    if (invokedMethodThrew != null) {
                        ed = ErrorFactory.create(invokedMethodThrew, exitCall.getDescription());
                    }
                    SnapshotExitCall snapshotExitCall = null;
                    // Metrics and the snapshot exit call are produced only when the subclass
                    // reports snapshots active, so snapshotExitCall may be null for the network
                    // monitor.
                    if (isSnapshotActive()) {
                        reportMetrics(invokedObject, invokedClassName, invokedMethodName, params,
                                invokedMethodThrew, invokedMethodReturn, parent, request, exitCall,
                                logLevel, ed, numErrors);

                        snapshotExitCall = createExitCall(invokedObject, invokedClassName, invokedMethodName, params,
                                invokedMethodThrew, invokedMethodReturn,
                                parent, request, txc, exitCall, collectDetails, numErrors, ed, logLevel);
                    }

                    NetworkTransactionMonitor networkTransactionMonitor = txMonitor.getNetworkMonitor();
                    if (networkTransactionMonitor.isActive()) {
                        networkTransactionMonitor.processExitCall(exitCall, snapshotExitCall, parent);
                    }

                    if (txMonitor.isExitCallCountEnabled()) {
                        txc.countExitCall((invokedMethodThrew != null), parent);
                    }
                } catch (Throwable t) {
                    LOG.error(STRINGS[42]
                            + MethodExecutionEnvironment.toString(invokedObject,
                            invokedClassName, invokedMethodName, params, invokedMethodThrew,
                            invokedMethodReturn) + STRINGS[13] + getExitPointType() + STRINGS[46] + parent, t);
                }
            }
        } finally {
            // Only the triggering invocation clears the slot, so the next exit call on this
            // context starts fresh. Recording also requires snapshots to be active, recording to
            // be enabled, the monitor to accept this parent, and resolution not to have failed.
            if (exitCall.isTriggeredBy(identificationWhoTriggeredThis)) {
                if (isTraceEnabled) {
                    LOG.trace(STRINGS[48] + txc.toString());
                }
                txc.setPendingExitCall((ExitCall) null);

                EumSinkImpl.exitCallCompleted(parent);
                AgentSettings settings = txMonitor.getThreadContext().getAgentSettings();
                if (isSnapshotActive() && settings.isExitCallRecordingEnabled() && txMonitor.shouldRecordExitCall(parent) && isPendingExitCallCleared) {
                    settings.storeExitCall(exitCall);
                }
            }
        }

        if (isTraceEnabled) {
            LOG.trace(STRINGS[45]);
        }
    }

    /**
     * Runs in a fixed order: metrics through processExitCall (unless shouldSkipSnapshot), then the
     * onExitCallEnd hook when there is a parent, then the error. processExitCall runs while the
     * pending slot is still set, which its exit-call-info path relies on.
     */
    private void reportMetrics(Object invokedObject, String invokedClassName,
                               String invokedMethodName, Object[] params, Throwable invokedMethodThrew,
                               Object invokedMethodReturn, TransactionContext4 parent, TransactionContext3 request,
                               ExitCall exitCall, Level logLevel,
                               ErrorDetails ed, int numErrors) {
        if (Level.TRACE.isGreaterOrEqual(logLevel)) {
            LOG.trace(STRINGS[33] + parent + STRINGS[6] + MethodExecutionEnvironment.toString(invokedObject,
                    invokedClassName, invokedMethodName, params, invokedMethodThrew,
                    invokedMethodReturn) + "");
        }

        if (!shouldSkipSnapshot()) {
            processExitCall(parent, exitCall, request, invokedObject, invokedClassName, invokedMethodName, params,
                    invokedMethodThrew, invokedMethodReturn, numErrors, logLevel);
        }
        if (parent != null) {
            onExitCallEnd(parent, invokedObject, invokedClassName, invokedMethodName, params,
                    invokedMethodThrew, invokedMethodReturn, exitCall.usesBackend());
        }

        if (invokedMethodThrew != null) {
            TransactionMonitorAgentService.getTransactionMonitor().getErrorCollector().addError(ed);
        }
    }

    /**
     * Chooses how to record the finished call. Nothing happens without a backend, when exit calls
     * are suppressed, or when collecting details and the detail limit is reached (unless snapshot
     * is forced). Example: an async call on a snapshot-enabled parent, below slowThreshold, not
     * forced, that threw, with collectDetails true, skips the first branch and matches the second,
     * which builds the call without adding it to the snapshot service.
     */
    protected SnapshotExitCall createExitCall(Object invokedObject, String invokedClassName, String invokedMethodName,
                                              Object[] params, Throwable invokedMethodThrew, Object invokedMethodReturn,
                                              TransactionContext4 parent, TransactionContext3 request, ExecutionContext executionContext,
                                              ExitCall exitCall, boolean collectDetails, int invocationId,
                                              ErrorDetails ed, Level logLevel) {
        SnapshotExitCall snapshotExitCall = null;
        TransactionMonitor txMon = TransactionMonitorAgentService.getTransactionMonitor();

        if (exitCall.getBackend() != null && !executionContext.isExitCallsSuppressed()
                && (!collectDetails || !executionContext.isDetailLimitReached() || exitCall.isSnapshotForced())) {
            // First branch: a snapshot-enabled parent takes synchronous calls, slow async calls
            // and forced calls, and adds them to the snapshot service.
            if (parent != null && parent.isSnapshotEnabled()
                    && (!exitCall.isAsync() || invocationId >= SnapshotConfig.slowThreshold || exitCall.isSnapshotForced() == true)
                    ) {
                snapshotExitCall = buildExitCall(parent, invokedClassName, invokedMethodName,
                        invocationId, ed, exitCall, request);
                captureExit(parent, invokedObject, invokedClassName, invokedMethodName, params,
                        invokedMethodThrew, invokedMethodReturn, snapshotExitCall, exitCall, logLevel);
                executionContext.markExitCallRecorded();
            } else if (collectDetails && (invokedMethodThrew != null
                    || invocationId >= SnapshotConfig.slowCallThreshold || exitCall.isSnapshotForced() == true)
                    ) {
                snapshotExitCall = buildExitCall(parent, invokedClassName, invokedMethodName,
                        invocationId, ed, exitCall, request);
                executionContext.markExitCallRecorded();
            } else if (!collectDetails && (invokedMethodThrew != null
                    || getExitPointType() == TransactionExitPointType.JMS
                    || getExitPointType() == TransactionExitPointType.CUSTOM_ASYNC
                    || invocationId >= SnapshotConfig.slowThreshold || exitCall.isSnapshotForced() == true)
                    ) {
                snapshotExitCall = executionContext.createSnapshotExitCall(true);
                executionContext.addErrorDetails(ed);
                executionContext.markExitCallRecorded();
            } else if (!collectDetails && parent == null && request != null && !exitCall.isAsync()) {
                executionContext.addErrorDetails(ed);
                executionContext.markExitCallRecorded();
            }
        }

        if (null != snapshotExitCall) {
            addExitCallProperties(snapshotExitCall, exitCall);

            // The subclass capture hook runs after the properties are added, and only while detail
            // capture is enabled on the context.
            if (!executionContext.isDetailCaptureDisabled()) {
                captureExit(exitCall, invokedObject, invokedClassName,
                        invokedMethodName, params, invokedMethodThrew, invokedMethodReturn, snapshotExitCall);
            }

            // Without detail collection the built call is returned directly. With it, the call is
            // first added to the context and, in legacy mode, falls through to the clearPending
            // step.
            if (!collectDetails) {
                return snapshotExitCall;
            } else {
                executionContext.addSnapshotExitCall(snapshotExitCall);

                if (!AgentFlags.legacyMode) {
                    return snapshotExitCall;
                }
            }
        }

        // Reached when no snapshot exit call was built, or in legacy mode after adding one.
        if (parent != null && parent.isSnapshotEnabled()) {
            txMon.getSnapshotService().clearPending(parent);
        }

        return snapshotExitCall;
    }

    private boolean isJdbcTarget(Object invokedMethodReturn) {
        return JdbcObjectDetector.isJdbcObject(invokedMethodReturn);
    }

    /**
     * Parent-first overload used only by the first branch of createExitCall. It registers the call
     * with the snapshot service and, when the return value is a JDBC object, passes that object
     * and the snapshot call to JdbcTransactionTracker.
     */
    private void captureExit(TransactionContext4 parent, Object invokedObject,
                             String invokedClassName, String invokedMethodName, Object[] methodParams,
                             Throwable invokedMethodThrew, Object invokedMethodReturn, SnapshotExitCall snapshotExitCall,
                             ExitCall exitCallState, Level logLevel) {
        TransactionMonitor txMon = TransactionMonitorAgentService.getTransactionMonitor();
        txMon.getSnapshotService().addExitCall(parent, snapshotExitCall, getExitPointType(), exitCallState);
        if (Level.DEBUG.isGreaterOrEqual(logLevel)) {
            LOG.debug(STRINGS[39] + MethodExecutionEnvironment.toString(invokedObject, invokedClassName,
                    invokedMethodName, methodParams, invokedMethodThrew, invokedMethodReturn) +
                    STRINGS[37] + snapshotExitCall.getTimeTakenInMillis() + STRINGS[38] + getExitPointType());
        }
        // Additional work in case of JDBC exit point type
        if (isJdbcTarget(invokedMethodReturn)) {
            JdbcTransactionTracker.startTrackingWithCall(invokedMethodReturn, snapshotExitCall);
        }
    }

    /**
     * The error count is 1 when ed is present. The sequence counter is prefixed with the parent
     * identifier when there is one, but legacy mode overwrites it with the bare sequence. Timing
     * is set only when shouldCollectDetails holds.
     */
    private SnapshotExitCall buildExitCall(TransactionContext4 parent, String invokedClassName,
                                           String invokedMethodName, int invocationId, ErrorDetails ed, ExitCall exitCall,
                                           TransactionContext3 request) {
        boolean legacy = AgentFlags.legacyMode;
        boolean timeTakenInNannos = exitCall.isTimeInNanos();
        SnapshotExitCall snapshotExitCall = new SnapshotExitCall();
        if (ed != null) {
            snapshotExitCall.setErrorCount(1);
            snapshotExitCall.setErrorDetails(describeError(ed));
        }
        snapshotExitCall.setCallingMethod(invokedClassName + "" + invokedMethodName);
        String seq = exitCall.getSequence();
        String parentSnapshotSeqCntr = parent != null ? parent.getIdentifier() : null;
        if (parentSnapshotSeqCntr != null) {
            snapshotExitCall.setSnapshotSequenceCounter(parentSnapshotSeqCntr + "" + seq);
            if (legacy) {
                snapshotExitCall.setSnapshotSequenceCounter(String.valueOf(seq));
            }
        } else {
            snapshotExitCall.setSnapshotSequenceCounter(String.valueOf(seq));
        }
        if (shouldCollectDetails()) {
            // For nanosecond calls the raw value becomes nanos and millis is converted through
            // DateFormatter.toMillis; legacy mode then overwrites millis with the raw value. Other
            // calls store the raw value as millis.
            if (timeTakenInNannos) {
                snapshotExitCall.setTimeTakenInNanos(invocationId);
                snapshotExitCall.setTimeTakenInMillis((int) DateFormatter.toMillis(invocationId));
                if (legacy) {
                    snapshotExitCall.setTimeTakenInMillis(invocationId);
                }
            } else {
                snapshotExitCall.setTimeTakenInMillis(invocationId);
            }
        }
        snapshotExitCall.setToComponentId(exitCall.getToComponentId());

        snapshotExitCall.setType(getExitPointType());

        snapshotExitCall.setExitPointName(getExitPointName());
        snapshotExitCall.setCustomExitPointId(getCustomExitPointId(exitCall));
        snapshotExitCall.setNestedAsyncCalls(exitCall.getNestedAsyncCalls());
        return snapshotExitCall;
    }

    /**
     * Subclasses may override this to change the error text stored on the snapshot exit call.
     */
    protected String describeError(ErrorDetails ed) {
        return ed.getDetails();
    }

    /**
     * Hook invoked from reportMetrics only when there is a parent; usesBackend comes from the exit
     * call.
     */
    protected void onExitCallEnd(TransactionContext4 parent, Object invokedObject,
                                 String invokedClassName, String invokedMethodName, Object[] invokedMethodParams,
                                 Throwable invokedMethodThrew, Object invokedMethodReturn, boolean usesBackend) {
        // no-nothing
    }

    public abstract int getInterceptorId();

    public abstract String getName();

    public abstract String getDescription();

    /**
     * @return True when the exit call should not be tracked, otherwise False
     */
    protected boolean shouldSkip(TransactionContext4 parent) {
        // A disabled exit point is always skipped. A suspended one is skipped unless the parent is
        // snapshot-enabled and the snapshot limit for the type has not been reached. For example,
        // a suspended type under a snapshot-enabled parent below the limit is tracked.
        if (TransactionMonitorAgentService.getTransactionMonitor().getExitPointSettings().isDisabled(getExitPointType())) {
            return true;
        }

        if (TransactionMonitorAgentService.getTransactionMonitor().getExitPointSettings().isSuspended(getExitPointType())) {
            if (parent == null || !parent.isSnapshotEnabled()) {
                if (LOG.isTraceEnabled()) {
                    LOG.trace(STRINGS[34] + getExitPointType() + "");
                }
                return true;
            } else {
                if (TransactionMonitorAgentService.getTransactionMonitor().getExitPointSettings().isSnapshotLimitReached(getExitPointType())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns false when the subclass provides no handler. Otherwise the handler fills in the exit
     * call. An overflow backend marks the call deferred and fails if no overflow backend is
     * registered, or else becomes the backend. The final result is whatever ExitCallKeyResolver
     * leaves in isResolved.
     */
    private boolean attemptBackendResolution(
            ExitCall exitCallState, Object invokedObject, String invokedClassName, String invokedMethodName,
            Object[] invokedMethodParams, Throwable invokedMethodThrew, Object invokedMethodReturn,
            ExecutionContext txc) {
        boolean result = false;

        ExitCallResult handler = createHandler(invokedObject, invokedClassName, invokedMethodName,
                invokedMethodParams, invokedMethodThrew, invokedMethodReturn, txc, exitCallState);
        if (null != handler) {
            handler.onExitCall(invokedObject, invokedClassName,
                    invokedMethodName, invokedMethodParams, invokedMethodThrew, invokedMethodReturn, txc, exitCallState);

            if (exitCallState.getExitCallInfo() != null && exitCallState.getExitCallInfo().isOverflowBackend()) {
                exitCallState.setDeferred(true);
                if (!exitCallState.getExitCallInfo().isOverflowBackendRegistered()) {
                    return false;
                } else {
                    exitCallState.setBackend(exitCallState.getExitCallInfo().getOverflowBackend());
                }
            }
            ExitCallKeyResolver.resolve(exitCallState);
            result = exitCallState.isResolved();
        }
        return result;
    }

    /**
     * Subclasses that return a positive id must also override getCustomExitPointName, since
     * processExitCall calls it for positive ids on CUSTOM exit points.
     */
    protected long getCustomExitPointId(ExitCall exitCallState) {
        return NOT_SET;
    }

    /**
     * The default throws IllegalStateException. It is only reached for a CUSTOM exit point whose
     * id is above 0.
     */
    protected String getCustomExitPointName(ExitCall exitCallState) {
        throw new IllegalStateException(STRINGS[31] + getExitPointType() + STRINGS[32] + getExitPointName());
    }

    private boolean hasCustomExitPointId(ExitCall exitCallState) {
        return getCustomExitPointId(exitCallState) != NOT_SET;
    }

    /**
     * Builds the per-call data attached to request-only contexts. collectTime is forced false
     * while the exit point is suspended, and otherwise follows shouldCollectDetails.
     */
    private ExitCallData2 buildExitCallInfo(ExitCall exitCallState, Throwable invokedMethodThrew, int invocationId,
                                            String backend, ExitCallInfo exitCallInfo) {
        ExitCallData2 data = new ExitCallData2();
        data.exitPointType = getExitPointType();
        data.customExitPointId = getCustomExitPointId(exitCallState);
        data.exitPointName = getExitPointName();
        data.hasCustomExitPointId = hasCustomExitPointId(exitCallState);
        data.resolvedName = backend;
        data.exitCallInfo = exitCallInfo;
        data.hasError = invokedMethodThrew != null;
        data.elapsedTime = invocationId;
        final boolean isExitPointSuspended = TransactionMonitorAgentService.getTransactionMonitor().getExitPointSettings().isSuspended(getExitPointType());
        data.collectTime = isExitPointSuspended ? false : shouldCollectDetails();
        return data;
    }

    protected void processExitCall(TransactionContext4 parent, ExitCall exitCallState, TransactionContext3 request, Object invokedObject,
                                   String invokedClassName,
                                   String invokedMethodName, Object[] methodParams, Throwable invokedMethodThrew, Object invokedMethodReturn,
                                   int invocationId, Level logLevel) {

        boolean legacy = AgentFlags.legacyMode;

        // A request-only context gets only the ExitCallData2 attachment, and only if the request
        // enables it. No metric services are called on this path.
        if (parent == null && request != null) {
            if (exitCallState != null && request.isExitCallDataEnabled()) {
                exitCallState.setExitCallData(buildExitCallInfo(exitCallState, invokedMethodThrew, invocationId,
                        exitCallState.getBackend(), exitCallState.getExitCallInfo()));
            }
            return;
        }

        try {
            String methodCallLine = exitCallState.getBackend();
            List list = parent.getEntryPoints();

            // Without a transaction context on the parent, nothing is recorded for this call.
            TransactionContext txContext = parent.getTransactionContext();
            if (txContext != null) {
                final boolean isExitPointSuspended = TransactionMonitorAgentService.getTransactionMonitor()
                        .getExitPointSettings()
                        .isSuspended(getExitPointType());
                final boolean collectDetails = isExitPointSuspended ? false : shouldCollectDetails();
                boolean checkExitCallInfo = true;
                // With a backend, a CUSTOM call with a custom id goes to recordCustomExitCall,
                // using getExitPointName as the fallback name when the id is 0 or negative.
                // Outside legacy mode this replaces the generic recording; in legacy mode both are
                // recorded.
                if (methodCallLine != null) {
                    boolean customReported = false;
                    if (getExitPointType() == TransactionExitPointType.CUSTOM && hasCustomExitPointId(exitCallState)) {
                        String exitPointName = (getCustomExitPointId(exitCallState) > 0L)
                                ? getCustomExitPointName(exitCallState) : getExitPointName(); // fall back
                        txContext.getMetricService().recordCustomExitCall(parent, methodCallLine, getExitPointType(), list, exitPointName,
                                collectDetails, invocationId, invokedMethodThrew != null,
                                exitCallState.isTimeInNanos(),
                                exitCallState, exitCallState.usesBackend());
                        TransactionMonitorAgentService.getTransactionMonitor()
                                .getExitPointReporter()
                                .recordExitPoint(getExitPointType(), exitPointName, invocationId, exitCallState.isAsync());
                        customReported = !legacy;
                    }
                    if (!customReported) {
                        txContext.getMetricService().recordExitCall(parent, methodCallLine, getExitPointType(),
                                getExitPointName(), list, collectDetails, invocationId,
                                invokedMethodThrew != null, exitCallState.isTimeInNanos(),
                                exitCallState, exitCallState.usesBackend());
                        TransactionMonitorAgentService.getTransactionMonitor()
                                .getExitPointReporter()
                                .recordExitPoint(getExitPointType(), getExitPointName(), invocationId, exitCallState.isAsync());

                        // When backend discovery data is present, the exit point reporter is
                        // called a second time, with the error flag as its last argument.
                        if (exitCallState.getBackendDiscovery() != null) {
                            TransactionMonitorAgentService.getTransactionMonitor()
                                    .getExitPointReporter()
                                    .recordExitPoint(getExitPointType(),
                                            getExitPointName(), invocationId, invokedMethodThrew != null);
                        }
                    }

                    // Exit call info is consulted only when there was no backend, or in legacy
                    // mode after a backend-using call has been reported.
                    checkExitCallInfo = false;
                    if (exitCallState.usesBackend()) {
                        TransactionMonitorAgentService.getTransactionMonitor()
                                .getMetricsReporter()
                                .report(methodCallLine, getExitPointType(), getExitPointName(),
                                        collectDetails, invocationId, invokedMethodThrew != null,
                                        exitCallState.isTimeInNanos());
                        checkExitCallInfo = legacy;
                    }
                }
                if (checkExitCallInfo) {
                    // This reads the parent's pending exit call, which is still set because the
                    // end callback clears the slot only in its finally block.
                    ExitCallInfo exitCallInfo = parent.getPendingExitCall().getExitCallInfo();
                    if (exitCallInfo != null) {
                        if (getExitPointType() == TransactionExitPointType.CUSTOM && hasCustomExitPointId(exitCallState)) {
                            String exitPointName = (getCustomExitPointId(exitCallState) > 0L)
                                    ? getCustomExitPointName(exitCallState) : getExitPointName(); // fall back
                            txContext.getMetricService().recordCustomExitCall(parent, exitCallInfo, getExitPointType(), list, exitPointName,
                                    collectDetails, invocationId, invokedMethodThrew != null,
                                    exitCallState.isTimeInNanos(),
                                    exitCallState, exitCallState.usesBackend());
                            if (legacy) {
                                txContext.getMetricService().recordExitCall(parent, exitCallInfo, getExitPointType(),
                                        getExitPointName(), list, collectDetails, invocationId,
                                        invokedMethodThrew != null, exitCallState.isTimeInNanos(),
                                        exitCallState, exitCallState.usesBackend());
                            }
                        } else {
                            txContext.getMetricService().recordExitCall(parent, exitCallInfo, getExitPointType(),
                                    getExitPointName(), list, collectDetails, invocationId,
                                    invokedMethodThrew != null, exitCallState.isTimeInNanos(),
                                    exitCallState, exitCallState.usesBackend());
                        }
                    }
                }

                if (Level.DEBUG.isGreaterOrEqual(logLevel)) {
                    LOG.debug(STRINGS[1] + txContext + STRINGS[3] + collectDetails);
                }
            }
        } catch (Throwable t) {
            // Failures are logged as warnings and not rethrown, so reportMetrics continues with
            // the hook and the error.
            LOG.warn(STRINGS[0] + MethodExecutionEnvironment.toString(request, invokedClassName, invokedMethodName, methodParams,
                    invokedMethodThrew, invokedMethodReturn) + STRINGS[2] + getExitPointType() + STRINGS[4] + parent, t);
        }
    }

    /**
     * Defaults to isSnapshotActive; buildExitCall, buildExitCallInfo and processExitCall all
     * consult it.
     */
    protected boolean shouldCollectDetails() {
        return isSnapshotActive();
    }

    protected boolean shouldSkipSnapshot() {
        return false;
    }

    protected boolean shouldDeferExit(ExitCall exitCallState) {
        return false;
    }

    /**
     * Called on the orphan path of begin. When the named property is enabled and the exit point is
     * not suspended, it dumps thread state. Any failure is logged at debug level and swallowed.
     */
    protected void runCleanup() {
        try {
            if (TransactionMonitorAgentService.getTransactionMonitor().isPropertyEnabled(STRINGS[36])
                    && !TransactionMonitorAgentService.getTransactionMonitor()
                    .getExitPointSettings()
                    .isSuspended(getExitPointType())) {
                ThreadDumpReporter.dumpThreadState();
            }
        } catch (Throwable t) {
            LOG.debug(STRINGS[35], t);
        }
    }

    protected abstract boolean isSnapshotActive();

    protected abstract boolean requiresBackend(ExitCall exitCallState);

    protected abstract ExitCallResult createHandler(Object invokedObject, String invokedClassName, String invokedMethodName,
                                                    Object[] invokedMethodParams, Throwable invokedMethodThrew,
                                                    Object invokedMethodReturn, ExecutionContext txc, ExitCall exitCallState);

    protected abstract boolean shouldCaptureEntry(int invocationId);

    protected abstract boolean shouldCaptureExit(int invocationId);

    protected abstract void captureEntry(Object invokedObject, String invokedClassName, String invokedMethodName,
                                         Object[] params, Throwable throwable, Object o, TransactionContext4 parent,
                                         int invocationId);

    protected abstract void captureExit(ExitCall exitCallState, Object invokedObject, String invokedClassName,
                                                String invokedMethodName, Object[] methodParams, Throwable invokedMethodThrew,
                                                Object invokedMethodReturn, SnapshotExitCall snapshotExitCall);

    protected abstract TransactionExitPointType getExitPointType();

    protected String getExitPointName() {
        TransactionExitPointType exitPointType = getExitPointType();
        // The exit point type is passed both as the key and as the second argument to
        // ConstantKeys.lookup.
        return ConstantKeys.lookup(exitPointType, exitPointType);
    }

    public int getPriority() {
        return 6000;
    }

    /**
     * Properties are added only when either the send time or the receive time is positive, and
     * each counter is added only if it is positive. Example: send time 0, send count 2, receive
     * time 12 adds the send count and the receive time. Existing properties are kept and merged
     * through a map.
     */
    private void addExitCallProperties(SnapshotExitCall snapshotExitCall, ExitCall exitCallState) {
        if (snapshotExitCall != null && exitCallState != null
                && (exitCallState.getSendTime() > 0
                || exitCallState.getReceiveTime() > 0)) {
            NameValuePair[] props = snapshotExitCall.getProperties();
            Map properties = (props != null)
                    ? NameValuePair.convertNameValuePairsToMap(props)
                    : new HashMap();
            if (exitCallState.getSendTime() > 0) {
                properties.put(STRINGS[27], Long.toString(exitCallState.getSendTime()));
            }
            if (exitCallState.getSendCount() > 0) {
                properties.put(STRINGS[26], Long.toString(exitCallState.getSendCount()));
            }
            if (exitCallState.getSendSize() > 0) {
                properties.put(STRINGS[28], Long.toString(exitCallState.getSendSize()));
            }
            if (exitCallState.getReceiveTime() > 0) {
                properties.put(STRINGS[30], Long.toString(exitCallState.getReceiveTime()));
            }
            if (exitCallState.getReceiveCount() > 0) {
                properties.put(STRINGS[25], Long.toString(exitCallState.getReceiveCount()));
            }
            if (exitCallState.getReceiveSize() > 0) {
                properties.put(STRINGS[29], Long.toString(exitCallState.getReceiveSize()));
            }
            snapshotExitCall.setProperties(
                    NameValuePair.convertMapToOrderedNameValuePairs(properties));
        }
    }

    /**
     * Indexed log fragments and property keys, built once at class initialization through
     * prepareChars and decode. The array comes before the static block in the source, so it is
     * filled before LOG.
     */
    private static final String STRINGS[] = new String[]{
            decode(prepareChars("")),
            decode(prepareChars("")),
            decode(prepareChars("")),
            decode(prepareChars("")),
            decode(prepareChars("")),
            decode(prepareChars("")),
            decode(prepareChars("")),
            decode(prepareChars("")),
            decode(prepareChars("")),
            decode(prepareChars("")),
            decode(prepareChars("")),
            decode(prepareChars("")),
            decode(prepareChars("")),
            decode(prepareChars("")),
            decode(prepareChars("")),
            decode(prepareChars("")),
            decode(prepareChars("")),
            decode(prepareChars("")),
            decode(prepareChars("")),
            decode(prepareChars("")),
            decode(prepareChars("")),
            decode(prepareChars("")),
            decode(prepareChars("")),
            decode(prepareChars("")),
            decode(prepareChars("")),
            decode(prepareChars("")),
            decode(prepareChars("")),
            decode(prepareChars("")),
            decode(prepareChars("")),
            decode(prepareChars("")),
            decode(prepareChars("")),
            decode(prepareChars("")),
            decode(prepareChars("")),
            decode(prepareChars("")),
            decode(prepareChars("")),
            decode(prepareChars("")),
            decode(prepareChars("")),
            decode(prepareChars("")),
            decode(prepareChars("")),
            decode(prepareChars("")),
            decode(prepareChars("")),
            decode(prepareChars("")),
            decode(prepareChars("")),
            decode(prepareChars("")),
            decode(prepareChars("")),
            decode(prepareChars("")),
            decode(prepareChars("")),
            decode(prepareChars("")),
            decode(prepareChars(""))
    };

    static {
        LOG = Logger.getLogger(decode(prepareChars("")));
    }

    /**
     * A single-character input gets an extra XOR before decode; longer inputs pass through
     * unchanged. toCharArray returns a fresh array, which decode then changes in place.
     */
    private static char[] prepareChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x2c;
        }
        return chars;
    }

    // XOR each character with a rotating five-value key
    private static String decode(char[] chars) {
        // The key is chosen by position modulo 5, so index 6 reuses the key of index 1.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 94;
                    break;
                case 1:
                    key = 29;
                    break;
                case 2:
                    key = 82;
                    break;
                case 3:
                    key = 47;
                    break;
                default:
                    key = 44;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }
}
