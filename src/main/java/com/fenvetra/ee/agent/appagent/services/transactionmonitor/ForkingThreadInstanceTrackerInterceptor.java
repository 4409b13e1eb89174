/*
 * Links an object that is first used inside a transaction to that transaction, so that later work
 * tied to the object can be correlated. onMethodBeginTracked acts only when the invoked object's
 * runtime class is exactly the instrumented class and the current context has no active snapshot.
 * In that case it starts a snapshot, builds a CUSTOM_ASYNC correlation header, and registers a
 * ContinuationInfo keyed by the invoked object with the transaction monitor. recordExitCall then
 * uses the snapshot-request state and the snapshot cap to decide whether the continuation gets a
 * SnapshotExitCall or the context only gets a plain ExitCall. Nothing happens at method end.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationHelper;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ForkingThreadInstanceTrackerInterceptor extends AbstractInterceptor {
    private static final Logger logger;
    public static final String name;
    public static final String description;
    private static final int interceptorId;
    /**
     * Holds eight entries: index 0 is the detail string and index 1 the exit point name for built
     * exit calls, and indexes 2 to 7 are parts of log messages.
     */
    private static final String[] messages;

    static {
        String[] strings = new String[8];
        name = decode(prepare(""));
        description = decode(prepare(""));
        strings[0] = decode(prepare(""));
        strings[1] = decode(prepare(""));
        strings[2] = decode(prepare(""));
        strings[3] = decode(prepare(""));
        strings[4] = decode(prepare(""));
        strings[5] = decode(prepare(""));
        strings[6] = decode(prepare(""));
        strings[7] = decode(prepare(""));
        messages = strings;
        logger = Logger.getLogger(decode(prepare("")));
        // Ordinal of this interceptor's entry in the fast registry enum, returned by
        // getInterceptorId.
        interceptorId = FastInterceptorClassRegistry.Id.ForkingThreadInstanceTrackerInterceptor.ordinal();
    }

    /**
     * Returns null on every path, so no state is handed to onMethodEndTracked. All effects land on
     * the transaction context and on the monitor's continuation registry.
     */
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] params, int ruleId) {
        if (invokedObject == null) {
            return null;
        }
        String instanceClassname = invokedObject.getClass().getName();
        // Compares the exact runtime class name, so instances of a subclass are skipped. For
        // example, a Sub instance matched by a rule on Base gives "Sub" != "Base" and returns
        // early.
        if (!instanceClassname.equals(className)) {
            return null;
        }
        TransactionContext4 invContext = TransactionMonitorAgentService.getTransactionMonitor().getContext();
        if (logger.isDebugEnabled()) {
            logger.debug(messages[5] + className + "" + methodName + messages[3] + invContext + messages[4] + className);
        }
        // Proceeds only when a context exists and has no active snapshot. startSnapshot runs
        // before the correlation header is built and before any exit call is recorded.
        if (invContext != null && invContext.getActiveSnapshot() == null) {
            invContext.startSnapshot();
            String correlationHeader = CorrelationHelper.buildCorrelationHeader(invContext, TransactionExitPointType.CUSTOM_ASYNC, TransactionMonitorAgentService.getComponentIdString(), invContext.getSequenceNumber(), true, false);
            // The context's root entry is preferred; the entry point is used only when the context
            // has no root entry.
            ContinuationInfo continuationInfo = new ContinuationInfo(correlationHeader, invContext.getRootEntry() == null ? invContext.getEntryPoint() : invContext.getRootEntry(), null);
            // registerContinuation returns any ContinuationInfo already held for this object. Its
            // headers and state are copied into the new one, and unless AgentFlags.dumpMode is
            // nonzero the method stops here without recording an exit call.
            ContinuationInfo prevContinuationInfo = TransactionMonitorAgentService.getTransactionMonitor().registerContinuation(invokedObject, continuationInfo);
            if (prevContinuationInfo != null) {
                continuationInfo.setHeaders(prevContinuationInfo.getHeaders());
                continuationInfo.setState(prevContinuationInfo.getState());
                if (AgentFlags.dumpMode == 0) {
                    return null;
                }
            }
            SnapshotExitCall exitCall = null;
            // An exit call is recorded when a snapshot was requested or when the entry point's
            // name is not excluded by the exit point config.
            if (invContext.isSnapshotRequested() || !TransactionMonitorAgentService.getTransactionMonitor().getConfig().getExitPointConfig().isExcluded(invContext.getEntryPoint().getName())) {
                // The call name comes from the definition of the first binding in the probe set
                // for ruleId, so that probe set must have at least one binding.
                String data = TransactionMonitorService3.getNameOrDefault(invokedObject, className, methodName, params, (ExitCallDefinition) TransactionMonitorAgentService.getTransactionMonitor().getInstrumentationSite().getProbeSet(ruleId).getBindings()[0].getDefinition(), true);
                // The sequence id is the context's call id prefix followed by its sequence number,
                // or the number alone when there is no prefix. For example, no prefix and sequence
                // 7 gives "7".
                exitCall = recordExitCall(invContext, data, invContext.getCallIdPrefix() != null ? invContext.getCallIdPrefix() + "" + invContext.getSequenceNumber() : String.valueOf(invContext.getSequenceNumber()));
            }
            // exitCall stays null when neither condition held or when recordExitCall returned
            // nothing, so the continuation may carry no exit call.
            continuationInfo.setExitCall(exitCall);
            return null;
        }
        // Logged only when debug is enabled and a snapshot was already active on entry.
        if (logger.isDebugEnabled() && invContext != null && invContext.getActiveSnapshot() != null) {
            logger.info(messages[2] + invContext.getActiveSnapshot());
        }
        return null;
    }

    /**
     * Returns a SnapshotExitCall only on the snapshot-requested path while under the cap. Every
     * other path returns null and at most sets a plain ExitCall as the context's current exit
     * call.
     */
    private SnapshotExitCall recordExitCall(TransactionContext4 invContext, String info, String sequenceNumber) {
        if (invContext.isSnapshotRequested()) {
            if (invContext.getSnapshotCount() < SnapshotConfig.maxSnapshots) {
                SnapshotExitCall exitCall = buildSnapshotExitCall(info, sequenceNumber);
                // The tracker is cleared first, so afterwards it holds at most this call. The call
                // is added to the tracker only when the config mode is 0, but it is always pushed
                // onto the tracker's call stack.
                invContext.getExitCallTracker().clear();
                if (TransactionMonitorAgentService.getTransactionMonitor().getConfig().getMode() == 0) {
                    invContext.getExitCallTracker().add(exitCall);
                }
                invContext.getExitCallTracker().getCallStack().push(exitCall);
                return exitCall;
            }
            // The warning is logged once per context: the first overflow sets the limit flag, and
            // later overflows return here. With dumpMode 0 the first overflow also returns null;
            // otherwise it falls through to the non-snapshot path.
            if (invContext.isSnapshotLimitReached()) {
                return null;
            }
            logger.warn(messages[6] + SnapshotConfig.maxSnapshots + messages[7]);
            invContext.setSnapshotLimitReached(true);
            if (AgentFlags.dumpMode == 0) {
                return null;
            }
        }
        // Non-snapshot path: a plain ExitCall is set on the context only when the entry point is
        // not excluded, and the method still returns null.
        if (!TransactionMonitorAgentService.getTransactionMonitor().getConfig().getExitPointConfig().isExcluded(invContext.getEntryPoint().getName())) {
            ExitCall exitCall2 = buildExitCall(sequenceNumber);
            invContext.setCurrentExitCall(exitCall2);
            return null;
        }
        return null;
    }

    private SnapshotExitCall buildSnapshotExitCall(String info, String sequenceNumber) {
        SnapshotExitCall snapshotExitCall = new SnapshotExitCall();
        // The base timestamp is the wall-clock time in milliseconds at creation.
        snapshotExitCall.setBase(System.currentTimeMillis());
        snapshotExitCall.setExitPointName(messages[1]);
        snapshotExitCall.setDetailString(messages[0]);
        snapshotExitCall.setToComponentId(TransactionMonitorAgentService.getComponentIdString());
        snapshotExitCall.setSnapshotSequenceCounter(sequenceNumber);
        snapshotExitCall.setCustomActivity(true);
        return snapshotExitCall;
    }

    private ExitCall buildExitCall(String sequenceNumber) {
        // Created with no owning interceptor and, like the snapshot variant, marked custom.
        ExitCall exitCall = new ExitCall((ExitCallInterceptor) null);
        exitCall.setDetail(messages[0]);
        exitCall.setToComponentId(TransactionMonitorAgentService.getComponentIdString());
        exitCall.setSequence(sequenceNumber);
        exitCall.setCustom(true);
        return exitCall;
    }

    public void onMethodEndTracked(Object invokedObject, Object returnValue, String className, String methodName, Object[] params, Throwable thrown, Object o, int ruleId) {
    }

    public int getInterceptorId() {
        return interceptorId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public int getPriority() {
        return 5000;
    }

    /**
     * Returns true so that params reaches onMethodBeginTracked, which passes it on to name
     * resolution.
     */
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    /**
     * Only a one-character input is changed, by XOR with the backslash code; longer or empty
     * strings pass through unchanged to decode.
     */
    private static char[] prepare(String str) {
        char[] stringChars = str.toCharArray();
        if (stringChars.length == 1) {
            stringChars[0] = (char) (stringChars[0] ^ '\\');
        }
        return stringChars;
    }

    // Decodes an obfuscated string constant
    private static String decode(char[] chars) {
        // XORs each character in place with one of five keys, picked by index modulo 5 so the keys
        // cycle every five characters. The array passed in is modified, and the result is
        // interned.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 29;
                    break;
                case 1:
                    key = 18;
                    break;
                case 2:
                    key = 121;
                    break;
                case 3:
                    key = 59;
                    break;
                default:
                    key = 92;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
