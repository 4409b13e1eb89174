/*
 * Detects EJB calls as transaction entry points by filling in three hooks of
 * EjbTransactionDetector. The static initializer builds the prefix, name and description strings
 * with one XOR routine and takes the id from the Id.EJBInterceptor ordinal. createEntryPoint takes
 * the MethodInvocationContext held by the transaction context and wraps the current invocation in
 * it. isExplicitlyEnabled depends only on whether a correlation context is current.
 * propagateSnapshotState registers the EJB call type for the business transaction with the
 * snapshot service, naming the call by the invoked object when one is known.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.JmsMessageUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext4;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry.Id;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MethodInvocationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.CorrelationContextHolder;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.constants.CallType;

public final class EjbCallInterceptor extends EjbTransactionDetector {
    private final static int interceptorId;
    private final static String interceptorName;
    private final static String interceptorDescription;
    /**
     * Put in front of the invoked object's display name when the call type is registered in
     * propagateSnapshotState.
     */
    private final static String prefix;

    static {
        // Each character is XORed with the key character at its index modulo 5 and the result is
        // interned; the block is repeated for the name and the description.
        char[] chArray = "".toCharArray();
        int i = 0;
        int len = chArray.length;
        while (i < len) {
            char c = chArray[i];
            switch(i % 5) {
                case 0:
                    c ^= '-';
                    break;
                case 1:
                    c ^= '{';
                    break;
                case 2:
                    c ^= 'u';
                    break;
                case 3:
                    c ^= 'G';
                    break;
                default:
                    c ^= '-';
            }
            chArray[i] = c;
            i++;
        }
        prefix = new String(chArray).intern();
        chArray = "".toCharArray();
        i = 0;
        len = chArray.length;
        while (i < len) {
            char c = chArray[i];
            switch(i % 5) {
                case 0:
                    c ^= '-';
                    break;
                case 1:
                    c ^= '{';
                    break;
                case 2:
                    c ^= 'u';
                    break;
                case 3:
                    c ^= 'G';
                    break;
                default:
                    c ^= '-';
            }
            chArray[i] = c;
            i++;
        }
        interceptorName = new String(chArray).intern();
        chArray = "".toCharArray();
        i = 0;
        len = chArray.length;
        while (i < len) {
            char c = chArray[i];
            switch(i % 5) {
                case 0:
                    c ^= '-';
                    break;
                case 1:
                    c ^= '{';
                    break;
                case 2:
                    c ^= 'u';
                    break;
                case 3:
                    c ^= 'G';
                    break;
                default:
                    c ^= '-';
            }
            chArray[i] = c;
            i++;
        }
        interceptorDescription = new String(chArray).intern();
        // The id is the ordinal of Id.EJBInterceptor, not of a constant named after this class.
        interceptorId = Id.EJBInterceptor.ordinal();
    }

    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    protected TransactionContext4 createEntryPoint(TransactionContext2 ctx, Object target, String className, String methodName, Object[] params, int bciTag) {
        // Requires ctx to hold a MethodInvocationContext; the lookup result is cast and used on
        // the next line without a null check.
        MethodInvocationContext methodInvocationContext = (MethodInvocationContext)ctx.lookup(MethodInvocationContext.class);
        return methodInvocationContext.forInvocation(target, className, methodName, params);
    }

    @Override
    protected boolean isExplicitlyEnabled(Object target, String className, String methodName, Object[] params) {
        // Target, class, method and parameters are ignored; the answer depends only on whether
        // CorrelationContextHolder's current value is non-null.
        return CorrelationContextHolder.getInstance().getCurrent() != null;
    }

    @Override
    protected void propagateSnapshotState(TransactionContext2 ctx, String businessTransactionName, TransactionContext4 transactionContext) {
        // transactionContext must be the MethodInvocationContext built by createEntryPoint, or
        // this cast fails.
        Object invokedObject = ((MethodInvocationContext)transactionContext).getMethodInvocation().getInvokedObject();
        if (invokedObject != null) {
            // For an invoked object whose display name is D, the call type below is registered
            // under prefix followed by D.
            String displayName = JmsMessageUtil.getObjectName(invokedObject);
            TransactionMonitorAgentService.getTransactionMonitor().getSnapshotService().registerCallType(businessTransactionName, CallType.EJB, prefix + displayName);
            if (AgentFlags.branchGuard == 0) return;
        }
        // When there is no invoked object, the business transaction name itself is used as the
        // call name.
        TransactionMonitorAgentService.getTransactionMonitor().getSnapshotService().registerCallType(businessTransactionName, CallType.EJB, businessTransactionName);
    }

    public String getName() {
        return interceptorName;
    }

    public String getDescription() {
        return interceptorDescription;
    }
}
