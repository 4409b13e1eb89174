package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;

/**
 * Builds the correlation header that an outgoing call of a business transaction carries: the
 * header of the transaction's current exit call, or the disabled header outside of one.
 */
public class CorrelationHeaderBuilder implements ExitCallFilter<TransactionContext4> {

    public String build(TransactionContext4 context) {
        ExitCall exitCall = context == null ? null : context.getCurrentExitCall();
        if (exitCall == null) {
            return CorrelationHelper.getDisabledHeader();
        }
        return CorrelationHelper.buildCorrelationHeader(context, exitCall);
    }

    public String build(TransactionContext4 context, boolean runnable) {
        ExitCall exitCall = context == null ? null : context.getCurrentExitCall();
        if (exitCall == null) {
            return CorrelationHelper.getDisabledHeader();
        }
        return CorrelationHelper.buildCorrelationHeader(context, exitCall.getExitPointType(), exitCall.getExitPointArgument(), runnable);
    }

    public String buildHeader(TransactionContext4 context) {
        return build(context);
    }

    public String buildCorrelationHeader(TransactionContext4 context) {
        return build(context);
    }
}
