/*
 * Turns three answers from each MongoDB command-listener subclass into the generic exit-call
 * interceptor's decisions: which event ends the call, whether the backend is resolved at this
 * event, and what detail goes into the snapshot. Each subclass captures at entry or at exit, never
 * both, because the two capture checks are each other's negation. Naming is the same for every
 * call and every subclass. createHandler always returns one shared NAMER, which names the call
 * after the reporting class and method and types it as a custom exit point, as getExitPointType
 * also does.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExecutionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.NoOpExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AbstractExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallResult;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the MongoDB command-listener interceptors: the command-started event opens the exit call and the
 * succeeded or failed event ends it. A call is a custom exit point named by the driver class that reports it.
 */
public abstract class ExitCallInterceptor extends com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInterceptor {

    /**
     * One instance serves all subclasses and calls; it holds no fields, so sharing it across
     * threads passes no state between calls.
     */
    private static final ExitCallResult NAMER = new AbstractExitCallInterceptor() {
        // No runtime value and no old-style cache key is derived; both methods return null.
        public String getRuntimeValue(ExitCallKey key, ExitCall exitCall, Object invokedObject) {
            return null;
        }

        public String getOldFashionedCacheKey(ExitCall exitCall, Object invokedObject) {
            return null;
        }

        protected String generateDisplayName(Object invokedObject, String invokedClassName, String invokedMethodName,
                Object[] params, Throwable exception, Object result, ExitCall exitCall,
                Map<String, String> identifyingProperties, Map<String, String> contextValues) {
            // The display name is the invoked class name alone, without the method.
            return invokedClassName;
        }

        protected TransactionExitPointType getExitPointType() {
            return TransactionExitPointType.CUSTOM;
        }

        protected Map<String, String> generateIdentifyingProperties(Object invokedObject, String invokedClassName,
                String invokedMethodName, Object[] params, Throwable exception, Object result, ExitCall exitCall) {
            Map<String, String> properties = new HashMap<String, String>();
            // The custom name joins class and method with a dot, e.g. class com.example.Listener
            // and method commandStarted give com.example.Listener.commandStarted.
            properties.put(NoOpExitCall.customNameKey, invokedClassName + '.' + invokedMethodName);
            return properties;
        }
    };

    /** Whether this event ends the exit call (true) or opens it. */
    protected abstract boolean shouldRecordOnEnd();

    /** Whether the exit call is named (its backend resolved) at this event. */
    protected abstract boolean isCallAccepted(ExitCall exitCall);

    /** Adds what the event tells of the command to the call's snapshot record. */
    protected abstract void addSnapshotDetail(ExitCall exitCall, Object invokedObject, String className, String methodName,
            Object[] paramValues, Throwable thrownException, Object returnValue, SnapshotExitCall snapshotExitCall);

    @Override
    protected boolean isSnapshotActive() {
        return true;
    }

    /**
     * The backend is resolved only at the events whose subclass accepts the call.
     */
    @Override
    protected boolean requiresBackend(ExitCall exitCall) {
        return isCallAccepted(exitCall);
    }

    @Override
    protected ExitCallResult createHandler(Object invokedObject, String className, String methodName, Object[] paramValues,
            Throwable thrownException, Object returnValue, ExecutionContext context, ExitCall exitCall) {
        // Ignores every argument, so the naming does not depend on the event or its parameters.
        return NAMER;
    }

    /**
     * The operation id is not consulted: a subclass that records on end captures at exit only, and
     * any other captures at entry only.
     */
    @Override
    protected boolean shouldCaptureEntry(int operationId) {
        return !shouldRecordOnEnd();
    }

    @Override
    protected boolean shouldCaptureExit(int operationId) {
        return shouldRecordOnEnd();
    }

    /**
     * Entry capture records nothing itself; snapshot detail is added only in captureExit.
     */
    @Override
    protected void captureEntry(Object invokedObject, String className, String methodName, Object[] paramValues,
            Throwable thrownException, Object returnValue, TransactionContext4 transaction, int operationId) {
    }

    @Override
    protected void captureExit(ExitCall exitCall, Object invokedObject, String className, String methodName, Object[] paramValues,
            Throwable thrownException, Object returnValue, SnapshotExitCall snapshotExitCall) {
        addSnapshotDetail(exitCall, invokedObject, className, methodName, paramValues, thrownException, returnValue, snapshotExitCall);
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.CUSTOM;
    }
}
