package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MessageFrame;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.AbstractPojoEntryPoint;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

/**
 * Base of the binary-remoting entry interceptors: a call that the subclass tracks becomes a method-invocation
 * entry point of the binary-remoting type; the subclass hears of its start and of the message it processes.
 */
public abstract class BaseInterceptor extends AbstractPojoEntryPoint {

    @Override
    public TransactionEntryPointType getEntryPointType() {
        return TransactionEntryPointType.BINARY_REMOTING;
    }

    protected boolean isEnabledByDefault() {
        return true;
    }

    protected boolean isEnabled() {
        return isEnabledByDefault();
    }

    /** Whether this call of an instrumented method is one to track. */
    protected boolean isTrackable(Object invokedObject, String className, String methodName, Object[] params) {
        return true;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] params, int id) {
        if (!isEnabled() || !isTrackable(invokedObject, className, methodName, params)) {
            return null;
        }
        return super.onMethodBeginTracked(invokedObject, className, methodName, params, id);
    }

    @Override
    protected TransactionContext4 createEntryPoint(TransactionContext2 context, Object invokedObject, String className, String methodName, Object[] params, int id) {
        TransactionContext4 entryPoint = super.createEntryPoint(context, invokedObject, className, methodName, params, id);
        onMethodStart(context, className, entryPoint);
        recordMessage(context, className + '.' + methodName, new MessageFrame(invokedObject, params));
        return entryPoint;
    }

    /** The entry point of the call, named by the invoked class, is made. */
    protected void onMethodStart(TransactionContext2 context, String className, TransactionContext4 entryPoint) {
    }

    /** The entry point processes the message that the invoked object received, by its calling path. */
    protected void recordMessage(TransactionContext2 context, String callingPath, MessageFrame frame) {
    }
}
