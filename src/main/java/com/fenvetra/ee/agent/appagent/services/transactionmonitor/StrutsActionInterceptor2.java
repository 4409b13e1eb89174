/*
 * Transaction interceptor for Struts action entry points. createEntryPoint takes the action class
 * from args[0] and the request from args[1]. It obtains a TransactionNameResolver from the
 * transaction context, resolves the transaction with the intercepted object, registers the
 * resulting transaction info with the monitor, and returns the resolver as the invocation data.
 * propagateSnapshotState later receives that same object, casts it back, and registers a Struts
 * action call type with the snapshot service under the target class name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry.Id;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext4;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class StrutsActionInterceptor2 extends AbstractTransactionInterceptor
{
    /**
     * The id is the ordinal of the registry's ActionInvocationInterceptor entry, so it changes if
     * that enum's constants are reordered.
     */
    private static final int interceptorId = Id.ActionInvocationInterceptor.ordinal();

    private static Logger log = Logger.getLogger(decodeString(toCharArray2("")));

    private static final String name = decodeString(toCharArray2(""));

    private static final String description =
            decodeString(toCharArray2(""));

    private static final String actionPrefix = decodeString(toCharArray2(""));

    public int getInterceptorId ()
    {
        return interceptorId;
    }

    @Override
    public TransactionEntryPointType getEntryPointType ()
    {
        return TransactionEntryPointType.STRUTS_ACTION;
    }

    @Override
    protected TransactionContext4 createEntryPoint(TransactionContext2 iic, Object object, String methodName, String methodSignature,
                                                           Object[] args, int connectionId)
    {
        boolean toggle = AgentFlags.interceptSwitch;
        TransactionNameResolver result;
        // Requires at least two arguments with a non-null first one. Otherwise this line throws
        // before any transaction is registered.
        Class<?> targetClass = args[0].getClass();
        Object request = args[1];

        // The resolver is looked up from the context by its class, and it doubles as the
        // TransactionContext4 this method returns.
        TransactionNameResolver nameResolver = (TransactionNameResolver)iic.getInstance(TransactionNameResolver.class);
        result = nameResolver.resolveWithContext(targetClass, request, object);

        // Registration happens on entry, before the intercepted method runs.
        TransactionMonitorAgentService.getTransactionMonitor().registerTransaction(result.getTransactionInfo());
        if (toggle)
        {
            AgentFlags.counter++;
        }
        return result;
    }

    @Override
    protected void propagateSnapshotState(TransactionContext2 context, String methodName, TransactionContext4 invocationData)
    {
        boolean toggle = AgentFlags.interceptSwitch;
        // The cast holds only for data produced by createEntryPoint, which returns the resolver
        // itself.
        TransactionNameResolver targetNameResolver = (TransactionNameResolver)invocationData;

        // When a transaction name exists, it is registered after actionPrefix. Otherwise the
        // intercepted method name is used as the call label.
        if (targetNameResolver.getTransactionName() != null)
        {
            TransactionMonitorAgentService.getTransactionMonitor().getSnapshotService().registerCallType(targetNameResolver.getTargetClassName(),
                    CallType.STRUTS_ACTION, actionPrefix + targetNameResolver.getTransactionName());
            if (toggle)
            {
                TransactionMonitorAgentService.getTransactionMonitor().getSnapshotService().registerCallType(targetNameResolver.getTargetClassName(),
                        CallType.STRUTS_ACTION, methodName);
            }
        }
        else
        {
            TransactionMonitorAgentService.getTransactionMonitor().getSnapshotService().registerCallType(targetNameResolver.getTargetClassName(),
                    CallType.STRUTS_ACTION, methodName);
        }

        if (AgentFlags.counter != 0)
        {
            AgentFlags.interceptSwitch = !toggle;
        }
    }

    public String getName ()
    {
        return name;
    }

    public String getDescription ()
    {
        return description;
    }

    private static char[] toCharArray2(String s)
    {
        char[] chars = s.toCharArray();
        if (chars.length == 1)
        {
            chars[0] ^= 4;
        }
        return chars;
    }

    private static String decodeString(char[] chars)
    {
        int length = chars.length;

        for (int chars_off = 0; (length = length) > chars_off; chars_off++)
        {
            chars[chars_off] ^= new int[] { 'm', 'g', 'n', '[', 4 }[chars_off % 5];
        }

        return (new String(chars)).intern();
    }
}
