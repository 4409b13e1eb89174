package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.AgentSettings;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorDetails;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.IExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExecutionContext;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallMatch;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EumSinkImpl;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.NetworkTransactionMonitor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.ConstantKeys;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;

public abstract class AbstractExitCallInterceptor extends AMethodInterceptor implements IExitCallInterceptor {
    private static final Logger logger;
    private boolean debugEnabled = logger.isDebugEnabled();
    private boolean traceEnabled = logger.isTraceEnabled();
    protected TransactionContext4 currentSession;

    protected static final long UNSET_VALUE = -1;
    private static final String[] strings = {decodeString(toCharArrayXor("")),
            decodeString(toCharArrayXor("")),
            decodeString(toCharArrayXor("")), decodeString(toCharArrayXor("")), decodeString(toCharArrayXor("")),
            decodeString(toCharArrayXor("")),
            decodeString(toCharArrayXor("")),
            decodeString(toCharArrayXor("")),
            decodeString(toCharArrayXor("")),
            decodeString(toCharArrayXor("")),
            decodeString(toCharArrayXor("")), decodeString(toCharArrayXor("")),
            decodeString(toCharArrayXor("")), decodeString(toCharArrayXor("")),
            decodeString(toCharArrayXor("")),
            decodeString(toCharArrayXor("")),
            decodeString(toCharArrayXor("")), decodeString(toCharArrayXor("")),
            decodeString(toCharArrayXor("")),
            decodeString(toCharArrayXor("")), decodeString(toCharArrayXor("")),
            decodeString(toCharArrayXor("")),
            decodeString(toCharArrayXor("")),
            decodeString(toCharArrayXor("")),
            decodeString(toCharArrayXor("")), decodeString(toCharArrayXor("")),
            decodeString(toCharArrayXor("")),
            decodeString(toCharArrayXor("")),
            decodeString(toCharArrayXor("")), decodeString(toCharArrayXor(""))};

    static {
        logger = Logger.getLogger(decodeString(toCharArrayXor("")));
    }

    public void onMethodBegin(MethodExecutionEnvironment executionEnvironment) {
        boolean flowFlag = AgentFlags.flowFlag;
        boolean isDebugEnabled = logger.isDebugEnabled();
        boolean isTraceEnabled = logger.isTraceEnabled();
        if (isTraceEnabled) {
            logger.trace(strings[27] + (executionEnvironment != null ? executionEnvironment.toString() : strings[3]));
        }
        TransactionContext4 session = TransactionMonitorAgentService.getTransactionMonitor().getSession();
        this.currentSession = session;
        TransactionContext3 requestContext = TransactionMonitorAgentService.getTransactionMonitor().getRequestContext();
        if (session == null && (requestContext == null || requestContext.isServletMatched())) {
            if (isSnapshotEligible() && TransactionMonitorAgentService.getTransactionMonitor().isCorrelationEnabled()) {
                startSnapshot(executionEnvironment, null);
            }
            runCleanup();
            return;
        }
        if (shouldSkip(session)) {
            return;
        }
        ExecutionContext executionContext = session;
        if (session == null) {
            executionContext = requestContext;
        }
        try {
            if (isTraceEnabled) {
                logger.trace(strings[21] + session + strings[2] + executionEnvironment + "");
            }
            boolean created = false;
            ExitCall exitCall = executionContext.getExitCall();
            if (exitCall == null) {
                exitCall = createExitCall(executionEnvironment);
                if (exitCall == null) {
                    logger.debug(strings[20]);
                    return;
                }
                executionContext.setExitCall(exitCall);
                created = true;
                if (logger.isDebugEnabled()) {
                    logger.debug(strings[26] + exitCall.toString());
                    if (flowFlag && logger.isDebugEnabled()) {
                        logger.debug(strings[22] + exitCall.toString());
                    }
                }
            } else if (logger.isDebugEnabled()) {
                logger.debug(strings[22] + exitCall.toString());
            }
            if (shouldResolveEntry() && exitCall.getResolvedName() == null && exitCall.getAlias() == null && !resolveExitCallName(exitCall, executionEnvironment, executionContext)) {
                if (session != null && isSnapshotEligible() && isPropagationEnabled()) {
                    handleSnapshot(session, exitCall, executionEnvironment);
                    if (!flowFlag) {
                        executionContext.setExitCall(null);
                        return;
                    }
                }
                if (session == null) {
                    logger.debug(strings[18]);
                    if (logger.isTraceEnabled()) {
                        logger.trace(strings[19], new Exception());
                    }
                }
                executionContext.setExitCall(null);
                return;
            }
            if (session != null && created) {
                exitCall.setSequence(String.valueOf(session.getSequenceNumber()));
                if (session.isSnapshotActive() && !session.isCompleted()) {
                    TransactionMonitorAgentService.getTransactionMonitor().getSnapshotService().handleExitCall(session, getExitPointType(), exitCall);
                }
            }
            if (isSnapshotEligible() && isPropagationEnabled()) {
                handleSnapshot(session, exitCall, executionEnvironment);
            }
            if (isDebugEnabled) {
                logMessage(strings[25] + getName() + strings[17] + exitCall);
            }
        } catch (Throwable th) {
            if (ThrowableClassifier.isSevere(th)) {
                logger.error(strings[23] + executionEnvironment + strings[7] + getExitPointType() + strings[24] + session, th);
                if (!flowFlag) {
                    return;
                }
            }
            if (logger.isDebugEnabled()) {
                logger.debug(strings[23] + executionEnvironment + strings[7] + getExitPointType() + strings[24] + session, th);
            }
        }
    }

    public void onMethodEnd(MethodExecutionEnvironment executionEnvironment) {
        boolean flowFlag = AgentFlags.flowFlag;
        boolean debugEnabled = logger.isDebugEnabled();
        boolean isTraceEnabled = logger.isTraceEnabled();
        TransactionMonitor transactionMonitor = TransactionMonitorAgentService.getTransactionMonitor();
        if (isTraceEnabled) {
            logger.trace(strings[1] + (executionEnvironment != null ? executionEnvironment.toString() : strings[3]));
        }
        TransactionContext4 session = transactionMonitor.getSession();
        this.currentSession = session;
        TransactionContext3 requestContext = transactionMonitor.getRequestContext();
        if (session == null && requestContext == null) {
            if (executionEnvironment.getThrownException() != null) {
                transactionMonitor.getErrorRecorder().record(ErrorFactory.create(executionEnvironment.getThrownException(), null));
            }
            return;
        }
        ExecutionContext executionContext = session;
        if (session == null) {
            executionContext = requestContext;
        }
        ExitCall exitCall = executionContext.getExitCall();
        if (exitCall != null && exitCall.accepts(this)) {
            boolean highVolume = AgentFlags.isHighVolumeType(getExitPointType());
            // Cleared when the exit call could not be resolved, so it is not handed to the agent settings.
            boolean completed = true;
            try {
                try {
                    exitCall.markStarted();
                    if (requiresBackend()) {
                        if (!resolveExitCallName(exitCall, executionEnvironment, executionContext)) {
                            if (session != null) {
                                transactionMonitor.getSnapshotService().clearPending(session);
                            }
                            completed = false;
                            return;
                        }
                        if (isEntryTracked()) {
                            handleSnapshot(session, exitCall, executionEnvironment);
                        }
                    }
                    int elapsedTime = exitCall.getElapsedTime();
                    ErrorDetails errorDetails = null;
                    SnapshotExitCall snapshotExitCall = null;
                    if (hasThrownException(executionEnvironment)) {
                        errorDetails = ErrorFactory.create(executionEnvironment.getThrownException(), exitCall.getDescription());
                    }
                    if (exitCall.getResolvedName() != null && (session != null ? !session.isCompleted() : !requestContext.isCompleted())) {
                        snapshotExitCall = createSnapshotExitCall(session, executionEnvironment, elapsedTime, errorDetails);
                    }
                    NetworkTransactionMonitor networkMonitor = transactionMonitor.getNetworkMonitor();
                    if (networkMonitor.isEnabled()) {
                        networkMonitor.processExitCall(exitCall, snapshotExitCall, session);
                    }
                    if (isTrackingEnabled()) {
                        if (isTraceEnabled) {
                            logger.trace(strings[4] + session + strings[2] + executionEnvironment + "");
                        }
                        reportExitCalls(session, requestContext, executionEnvironment, elapsedTime, exitCall);
                        if (session != null) {
                            recordSnapshotExitCall(session, executionEnvironment);
                        }
                        if (errorDetails != null) {
                            transactionMonitor.getErrorRecorder().record(errorDetails);
                        }
                        recording:
                        if (exitCall.getResolvedName() != null && (session != null ? !session.isCompleted() : !requestContext.isCompleted())) {
                            if (session != null && session.isSnapshotActive() && (!exitCall.isAsync() || elapsedTime >= SnapshotConfig.slowCallThreshold)) {
                                if (!(highVolume && session.hasSnapshotData())) {
                                    recordExitCall(executionEnvironment, snapshotExitCall);
                                    recordSnapshotCall(session, executionEnvironment, snapshotExitCall, exitCall);
                                    if (highVolume) {
                                        executionContext.setSnapshotCall(snapshotExitCall);
                                    }
                                    executionContext.finish();
                                    if (flowFlag) {
                                        session.getSnapshotState().flush();
                                    }
                                } else {
                                    session.getSnapshotState().flush();
                                }
                                if (!flowFlag) {
                                    break recording;
                                }
                            }
                            if (highVolume && (executionEnvironment.getThrownException() != null || elapsedTime >= SnapshotConfig.slowCallThreshold)) {
                                if (!executionContext.isCallSaved()) {
                                    recordExitCall(executionEnvironment, snapshotExitCall);
                                    executionContext.setSnapshotCall(snapshotExitCall);
                                    executionContext.finish();
                                    if (!flowFlag) {
                                        break recording;
                                    }
                                }
                                if (session == null || !session.isSnapshotActive()) {
                                    break recording;
                                }
                                session.getSnapshotState().flush();
                                if (!flowFlag) {
                                    break recording;
                                }
                            }
                            if (!highVolume && (executionEnvironment.getThrownException() != null
                                    || getExitPointType() == TransactionExitPointType.JMS
                                    || getExitPointType() == TransactionExitPointType.CUSTOM_ASYNC
                                    || elapsedTime >= SnapshotConfig.slowCallThreshold)) {
                                recordExitCall(executionEnvironment, executionContext.getCallRecord(true));
                                executionContext.setErrorDetails(errorDetails);
                                executionContext.finish();
                            }
                        }
                    }
                    if (TransactionMonitorAgentService.getTransactionMonitor().isBackendDisabled()) {
                        executionContext.countExitCall(executionEnvironment.getThrownException() != null, session);
                    }
                } catch (Throwable th) {
                    logger.error(strings[6] + executionEnvironment + strings[7] + getExitPointType() + strings[5] + session, th);
                }
            } finally {
                executionContext.setExitCall(null);
                if (debugEnabled) {
                    logger.debug(strings[8] + executionContext.toString());
                }
                EumSinkImpl.onExitCallCleared(session);
                AgentSettings settings = transactionMonitor.getTransactionContext().getSettings();
                if (isTrackingEnabled() && settings.isEnabled() && transactionMonitor.isActiveSession(session) && completed) {
                    settings.onExitCallComplete(exitCall);
                }
            }
        }
    }

    protected void recordSnapshotExitCall(TransactionContext4 session, MethodExecutionEnvironment executionEnvironment) {
    }

    protected long getDefaultTimeout() {
        return -1L;
    }

    private boolean hasTimeout() {
        return getDefaultTimeout() != -1;
    }

    protected boolean resolveExitCallName(ExitCall exitCall, MethodExecutionEnvironment executionEnvironment, ExecutionContext executionContext) {
        ExitCallMatch exitPointEntry = getExitPointEntry(executionEnvironment, executionContext);
        if (exitPointEntry == null) {
            return false;
        }
        if (!exitPointEntry.isValid()) {
            return false;
        }
        ExitCallKey exitCallKey = exitPointEntry.getExitCallKey();
        if (exitCallKey == null) {
            return false;
        }
        String resolvedName = ExitCallKeyResolver.resolveName(exitCallKey);
        if (resolvedName != null) {
            exitCall.setResolvedName(resolvedName);
            if (!AgentFlags.flowFlag) {
                return true;
            }
        }
        if (exitCall.getAlias() == null) {
            exitCall.setAlias(exitCallKey.getDetail());
        }
        if (this.debugEnabled) {
            logger.debug(strings[0] + exitCallKey.getDetail());
        }
        return true;
    }

    protected void reportExitCalls(TransactionContext4 session, TransactionContext3 requestContext, MethodExecutionEnvironment executionEnvironment, int elapsedTime, ExitCall exitCall) {
        if (session == null && requestContext != null) {
            if (exitCall == null || !requestContext.isExitCallDataEnabled()) {
                return;
            }
            exitCall.setExitCallData(buildCallData(executionEnvironment, elapsedTime, exitCall.getResolvedName(), exitCall.getExitCallInfo()));
            if (!AgentFlags.flowFlag) {
                return;
            }
        }
        if (session != null) {
            boolean collectTime = TransactionMonitorAgentService.getTransactionMonitor().getExitPointSettings().isSnapshotOnly(getExitPointType()) ? false : isDetailCollectionEnabled();
            reportExitCall(session, session.getTransactionContext(), session.getEntryPoints(), session.getExitCall().getResolvedName(), session.getExitCall().getExitPointType(), session.getExitCall().getExitCallInfo(), exitCall, elapsedTime, hasThrownException(executionEnvironment), hasTimeout(),
                    getDefaultTimeout(), getExitPointName(), collectTime, session.getExitCall().isAsync(), session.getExitCall().isMetricEnabled());
        }
    }

    private ExitCallData2 buildCallData(MethodExecutionEnvironment executionEnvironment, int elapsedTime, String resolvedName, ExitCallInfo exitCallInfo) {
        ExitCallData2 exitCallData = new ExitCallData2();
        exitCallData.exitPointType = getExitPointType();
        exitCallData.customExitPointId = getDefaultTimeout();
        exitCallData.hasCustomExitPointId = hasTimeout();
        exitCallData.resolvedName = resolvedName;
        exitCallData.exitPointName = getExitPointName();
        exitCallData.exitCallInfo = exitCallInfo;
        exitCallData.hasError = hasThrownException(executionEnvironment);
        exitCallData.elapsedTime = elapsedTime;
        exitCallData.collectTime = TransactionMonitorAgentService.getTransactionMonitor().getExitPointSettings().isSnapshotOnly(getExitPointType()) ? false : isDetailCollectionEnabled();
        return exitCallData;
    }

    protected String getExitPointName() {
        return ConstantKeys.getDisplayName(getExitPointType(), getExitPointType());
    }

    public static void reportCachedCalls(ExecutionContext executionContext) {
        boolean flowFlag = AgentFlags.flowFlag;
        TransactionContext4 session = TransactionMonitorAgentService.getTransactionMonitor().getSession();
        for (SnapshotExitCall snapshotExitCall : session == null ? executionContext.getPendingCalls() : executionContext.getCompletedCalls()) {
            int timeTakenInMillis = snapshotExitCall.getTimeTakenInMillis() / snapshotExitCall.getCount();
            int i = 0;
            while (i < snapshotExitCall.getCount()) {
                report: {
                    if (session == null) {
                        reportExitCall(session, null, null, snapshotExitCall.getToComponentId(), snapshotExitCall.getType(), null, null, timeTakenInMillis,
                                snapshotExitCall.getErrorCount() > 0, snapshotExitCall.getCustomExitPointId() != -1L,
                                snapshotExitCall.getCustomExitPointId(), snapshotExitCall.getExitPointName(), true, false, false);
                        if (!flowFlag) {
                            break report;
                        }
                    }
                    reportExitCall(session, session.getTransactionContext(), session.getEntryPoints(), snapshotExitCall.getToComponentId(), snapshotExitCall.getType(), null, null, timeTakenInMillis,
                            snapshotExitCall.getErrorCount() > 0, snapshotExitCall.getCustomExitPointId() != -1L, snapshotExitCall.getCustomExitPointId(),
                            snapshotExitCall.getExitPointName(), true, false, false);
                }
                i++;
                if (flowFlag) {
                    break;
                }
            }
            if (flowFlag) {
                return;
            }
        }
    }

    /**
     * Drops the exit calls that a request made before it joined a transaction, once they were reported.
     */
    public static void clearExitCalls(TransactionContext3 requestContext) {
        List exitCalls = requestContext.getExitCalls();
        if (exitCalls != null) {
            exitCalls.clear();
        }
    }

    public static void reportCallData(TransactionContext4 session, ExitCallData2 exitCallData) {
        reportExitCall(session, session != null ? session.getTransactionContext() : null, session != null ? session.getEntryPoints() : null, exitCallData.resolvedName, exitCallData.exitPointType, exitCallData.exitCallInfo, null, exitCallData.elapsedTime, exitCallData.hasError,
                exitCallData.hasCustomExitPointId, exitCallData.customExitPointId, exitCallData.exitPointName, exitCallData.collectTime, false, false);
    }

    public static void reportExitCall(TransactionContext4 session, TransactionContext transactionContext, List<ExitPointEntry> exitPointChain, String resolvedName, TransactionExitPointType exitPointType, ExitCallInfo exitCallInfo,
            ExitCall call, int elapsedTime, boolean hasError, boolean hasCustomExitPointId, long customExitPointId, String exitPointName, boolean collectTime, boolean async, boolean reportMetric) {
        boolean flowFlag = AgentFlags.flowFlag;
        try {
            if (transactionContext != null) {
                handled: {
                    if (resolvedName != null) {
                        if ((exitPointType == TransactionExitPointType.CUSTOM || exitPointType == TransactionExitPointType.CUSTOM_ASYNC)
                                && hasCustomExitPointId) {
                            String customName = customExitPointId > 0L ? customExitPointId + "" : exitPointName;
                            transactionContext.getMetricService().recordCustomExitCall(session, resolvedName, exitPointType, exitPointChain, customName, collectTime, elapsedTime, hasError, async, call, reportMetric);
                            TransactionMonitorAgentService.getTransactionMonitor().getExitPointReporter().recordExitPoint(exitPointType, exitPointName, elapsedTime, async);
                            if (!flowFlag) {
                                break handled;
                            }
                        }
                        transactionContext.getMetricService().recordExitCall(session, resolvedName, exitPointType, exitPointName, exitPointChain, collectTime, elapsedTime, hasError, async, call, reportMetric);
                        TransactionMonitorAgentService.getTransactionMonitor().getExitPointReporter().recordExitPoint(exitPointType, exitPointName, elapsedTime, async);
                        if (reportMetric) {
                            TransactionMonitorAgentService.getTransactionMonitor().getMetricsReporter().report(resolvedName, exitPointType, exitPointName, collectTime, elapsedTime, hasError, async);
                        }
                        if (!hasActiveSnapshot(session)) {
                            break handled;
                        }
                        TransactionMonitorAgentService.getTransactionMonitor().getExitPointReporter().recordExitPoint(exitPointType, exitPointName, elapsedTime, hasError);
                        if (!flowFlag) {
                            break handled;
                        }
                    }
                    if (exitCallInfo != null) {
                        if ((exitPointType == TransactionExitPointType.CUSTOM || exitPointType == TransactionExitPointType.CUSTOM_ASYNC)
                                && hasCustomExitPointId) {
                            String customName = customExitPointId > 0L ? customExitPointId + "" : exitPointName;
                            transactionContext.getMetricService().recordCustomExitCall(session, exitCallInfo, exitPointType, exitPointChain, customName, collectTime, elapsedTime, hasError, async, call, reportMetric);
                            if (flowFlag) {
                                transactionContext.getMetricService().recordExitCall(session, exitCallInfo, exitPointType, exitPointName, exitPointChain, collectTime, elapsedTime, hasError, async, call, reportMetric);
                            }
                        } else {
                            transactionContext.getMetricService().recordExitCall(session, exitCallInfo, exitPointType, exitPointName, exitPointChain, collectTime, elapsedTime, hasError, async, call, reportMetric);
                        }
                    }
                }
                if (!logger.isDebugEnabled() || AgentFlags.isHighVolumeType(exitPointType)) {
                    return;
                }
                logger.debug(strings[15] + transactionContext + strings[16] + collectTime);
                if (!flowFlag) {
                    return;
                }
            }
            if (customExitPointId == -1L) {
                TransactionMonitorAgentService.getTransactionMonitor().getExitPointReporter().recordExitPoint(exitPointType, exitPointName, elapsedTime, async);
                if (!flowFlag) {
                    return;
                }
            }
            String str = customExitPointId > 0L ? customExitPointId + "" : exitPointName;
            TransactionMonitorAgentService.getTransactionMonitor().getExitPointReporter().recordExitPoint(exitPointType, str, elapsedTime, async);
        } catch (Throwable th) {
            logger.warn(strings[14] + (transactionContext != null ? transactionContext.getName() : "") + strings[13] + exitPointType, th);
        }
    }

    private static boolean hasActiveSnapshot(TransactionContext4 session) {
        return session != null && session.getExitCall() != null && session.getExitCall().getExitCallData() != null;
    }

    private void logMessage(String str) {
        if (!AgentFlags.isHighVolumeType(getExitPointType())) {
            logger.debug(str);
            if (!AgentFlags.flowFlag) {
                return;
            }
        }
        if (this.traceEnabled) {
            logger.trace(str);
        }
    }

    protected void handleSnapshot(TransactionContext4 session, ExitCall exitCall, MethodExecutionEnvironment executionEnvironment) {
        TransactionContext2 transactionContext = TransactionMonitorAgentService.getTransactionMonitor().getTransactionContext();
        if (!TransactionMonitorAgentService.getTransactionMonitor().getExitPointSettings().isPropagationBlocked(getExitPointType(), exitCall) && !transactionContext.isNested()) {
            if (exitCall.getResolvedName() != null) {
                if (exitCall.isReported()) {
                    return;
                }
                startSnapshot(executionEnvironment, session);
                exitCall.setFinished(true);
                if (!AgentFlags.flowFlag) {
                    return;
                }
            }
            if (!exitCall.isReported()) {
                exitCall.setRecording(true);
                startSnapshot(executionEnvironment, session);
                exitCall.setFinished(true);
            }
        }
    }

    protected void recordSnapshotCall(TransactionContext4 session, MethodExecutionEnvironment executionEnvironment, SnapshotExitCall snapshotExitCall, ExitCall exitCall) {
        TransactionMonitorAgentService.getTransactionMonitor().getSnapshotService().addExitCall(session, snapshotExitCall, getExitPointType(), exitCall);
        if (this.debugEnabled) {
            logMessage(strings[11] + executionEnvironment + strings[10] + snapshotExitCall.getTimeTakenInMillis() + strings[12] + getExitPointType());
        }
    }

    protected SnapshotExitCall createSnapshotExitCall(TransactionContext4 session, MethodExecutionEnvironment executionEnvironment, int elapsedTime, ErrorDetails errorDetails) {
        ExitCall currentExitCall = TransactionMonitorAgentService.getTransactionMonitor().getCurrentExitCall();
        TransactionMonitorAgentService.getTransactionMonitor().getRequestContext();
        SnapshotExitCall snapshotExitCall = new SnapshotExitCall();
        if (errorDetails != null) {
            snapshotExitCall.setErrorCount(1);
            snapshotExitCall.setErrorDetails(describeError(errorDetails));
        }
        snapshotExitCall.setCallingMethod(executionEnvironment.safeGetClassName() + "" + executionEnvironment.getMethodName());
        String sequenceNumber = currentExitCall.getSequence();
        String identifier = session != null ? session.getIdentifier() : null;
        if (identifier != null) {
            snapshotExitCall.setSnapshotSequenceCounter(identifier + "" + sequenceNumber);
            if (AgentFlags.flowFlag) {
                snapshotExitCall.setSnapshotSequenceCounter(String.valueOf(sequenceNumber));
            }
        } else {
            snapshotExitCall.setSnapshotSequenceCounter(String.valueOf(sequenceNumber));
        }
        if (isDetailCollectionEnabled()) {
            snapshotExitCall.setTimeTakenInMillis(elapsedTime);
        }
        snapshotExitCall.setToComponentId(currentExitCall.getToComponentId());
        snapshotExitCall.setType(getExitPointType());
        snapshotExitCall.setExitPointName(getExitPointName());
        return snapshotExitCall;
    }

    protected boolean hasThrownException(MethodExecutionEnvironment executionEnvironment) {
        return executionEnvironment.getThrownException() != null;
    }

    protected String describeError(ErrorDetails errorDetails) {
        return errorDetails.getMessage();
    }

    protected boolean shouldSkip(TransactionContext4 session) {
        if (TransactionMonitorAgentService.getTransactionMonitor().getExitPointSettings().isDisabled(getExitPointType())) {
            return true;
        }
        if (TransactionMonitorAgentService.getTransactionMonitor().getExitPointSettings().isSnapshotOnly(getExitPointType())) {
            if (session == null || !session.isSnapshotActive()) {
                if (this.traceEnabled) {
                    logger.trace(strings[9] + getExitPointType() + "");
                }
                return true;
            }
            if (TransactionMonitorAgentService.getTransactionMonitor().getExitPointSettings().isExcludedFromSnapshots(getExitPointType())) {
                return true;
            }
        }
        return false;
    }

    protected boolean isDetailCollectionEnabled() {
        return isTrackingEnabled();
    }

    protected boolean requiresBackend() {
        return false;
    }

    protected void runCleanup() {
        try {
            if (TransactionMonitorAgentService.getTransactionMonitor().isPropertyEnabled(strings[29]) && !TransactionMonitorAgentService.getTransactionMonitor().getExitPointSettings().isSnapshotOnly(getExitPointType())) {
                ThreadDumpReporter.dumpThreadState();
            }
        } catch (Throwable th) {
            logger.debug(strings[28], th);
        }
    }

    protected ExitCall createExitCall(MethodExecutionEnvironment executionEnvironment) {
        return new ExitCall(this);
    }

    protected abstract boolean isTrackingEnabled();

    protected abstract boolean shouldResolveEntry();

    protected abstract ExitCallMatch getExitPointEntry(MethodExecutionEnvironment methodExecutionEnvironment, ExecutionContext executionContext);

    protected abstract boolean isSnapshotEligible();

    protected abstract void startSnapshot(MethodExecutionEnvironment methodExecutionEnvironment, TransactionContext4 session);

    protected abstract void recordExitCall(MethodExecutionEnvironment methodExecutionEnvironment, SnapshotExitCall snapshotExitCall);

    protected abstract TransactionExitPointType getExitPointType();

    @Override
    public int getPriority() {
        return 3000;
    }

    protected boolean isPropagationEnabled() {
        return true;
    }

    protected boolean isEntryTracked() {
        return false;
    }

    // First step of string decoding: flips the lone character of a one-character literal.
    private static char[] toCharArrayXor(String str) {
        char[] charArray = str.toCharArray();
        if (charArray.length == 1) {
            charArray[0] ^= 0x1f;
        }
        return charArray;
    }

    // XORs each character with a five-value repeating key and interns the result.
    private static String decodeString(char[] cArr) {
        int length = cArr.length;
        for (int i = 0; length > i; i++) {
            cArr[i] = (char) (cArr[i] ^ (i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? '\u001f' : 'n' : '\u000e' : '4' : ':'));
        }
        return new String(cArr).intern();
    }
}
