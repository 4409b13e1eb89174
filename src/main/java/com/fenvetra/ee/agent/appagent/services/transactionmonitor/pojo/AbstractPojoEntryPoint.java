/*
 * Base interceptor for plain-object entry points. Resolving an entry point always delegates to
 * createEntryPoint, whatever the skip flag says, and createEntryPoint has the
 * MethodInvocationContext stored in the transaction context invoke the target. An entry point
 * counts as explicitly enabled only while the monitor's current transaction context already holds
 * a transaction or a request context. Snapshot propagation records an attribute against the parent
 * request context, and subclasses inherit the POJO entry type and priority 9900.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MethodInvocationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext4;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

public abstract class AbstractPojoEntryPoint
        extends AbstractTransactionInterceptor
{
    /**
     * Handed to SnapshotPropertyWriter so its output goes to this class's logger.
     */
    private static final Logger logger = Logger.getLogger(stringSwitch("".toCharArray()));

    /** The entry-type code that an entry tracker receives as its state. */
    protected static Byte toEntryType(byte type)
    {
        // Byte.valueOf caches every byte value, so equal codes always yield the same Byte
        // instance.
        return Byte.valueOf(type);
    }

    @Override
    public TransactionContext4 resolveEntryPoint(final TransactionContext2 transactionContext,
                                                 final Object targetObject,
                                                 final String className,
                                                 final String method,
                                                 final Object[] paramValues,
                                                 boolean skip,
                                                 final int interceptorId)
    {
        return createEntryPoint(transactionContext, targetObject, className, method, paramValues, interceptorId);
    }

    @Override
    protected TransactionContext4 createEntryPoint(final TransactionContext2 transactionContext, final Object targetObject, final String className, final String method, final Object[] paramValues, final int interceptorId)
    {
        // The context must hold a MethodInvocationContext under its class key; if get yields null,
        // invoke throws NullPointerException.
        MethodInvocationContext methodInvocation = (MethodInvocationContext)transactionContext.get(MethodInvocationContext.class);
        return methodInvocation.invoke(targetObject, className, method, paramValues);
    }

    @Override
    protected void propagateSnapshotState(final TransactionContext2 transactionContext, final String className, final TransactionContext4 pojoTransactionContext)
    {
        TransactionContext3 parentTxContext = transactionContext.getRequestContext();
        SnapshotPropertyWriter.recordAttribute(transactionContext, logger, parentTxContext);
    }

    @Override
    protected boolean isExplicitlyEnabled(final Object targetObject, final String className, final String method, final Object[] paramValues)
    {
        // Ignores all arguments and reads the monitor's current transaction context instead of one
        // passed in.
        TransactionContext2 tc = TransactionMonitorAgentService.getTransactionMonitor().getTransactionContext();
        return tc.getTransaction() != null || tc.getRequestContext() != null;
    }

    @Override
    public TransactionEntryPointType getEntryPointType() {
        return TransactionEntryPointType.POJO;
    }

    @Override
    public int getPriority()
    {
      // LocalPojoEntryPoint subtracts one from this, giving 9899.
      return 9900;
    }

    /**
     * XORs each character in place with a key picked by index modulo 5, then interns the result.
     */
    private static String stringSwitch(char[] chars) {
        for (int i = 0, z = chars.length; i < z; i++) {
            switch (i % 5) {
                case 0: chars[i] ^= 109; break;
                case 1: chars[i] ^= 29; break;
                case 2: chars[i] ^= 55; break;
                case 3: chars[i] ^= 85; break;
                default: chars[i] ^= 124; break;
            }
        }
        return new String(chars).intern() ;
    }
}
