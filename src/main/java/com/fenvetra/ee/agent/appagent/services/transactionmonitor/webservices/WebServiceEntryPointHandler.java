/*
 * Base interceptor for web-service entry points. It reports the WEB_SERVICE entry type and builds
 * each entry's call record through an InterceptorDelegate that a subclass supplies. Each called
 * backend is registered with the snapshot service under a prefixed display name. Subclasses
 * implement createCallFactory and may override onBeforeCall, which runs only while call capture is
 * enabled.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

public abstract class WebServiceEntryPointHandler extends AbstractTransactionInterceptor
{
	public static final String NAME_PREFIX = decodeString("".toCharArray());

	@Override
	public TransactionEntryPointType getEntryPointType()
	{
		return TransactionEntryPointType.WEB_SERVICE;
	}

	@Override
	protected TransactionContext4 createEntryPoint(TransactionContext2 context, Object invoked, String className, String methodName, Object[] params, int curOp)
	{
		if (TransactionMonitorAgentService.getTransactionMonitor().isCallCaptureEnabled())
		{
			// The hook runs before the call object is created, and only when the transaction
			// monitor has call capture on.
			onBeforeCall(context, invoked, className, methodName, params);
		}
		// The delegate's call becomes the source of the context's ExitCallDetails component, and
		// the value setSource returns is used as the entry point. The context must already hold
		// that component.
		return ((ExitCallDetails) context.getComponent(ExitCallDetails.class)).setSource(createCallFactory().createCall(invoked, className, methodName, params));
	}

	protected void onBeforeCall(TransactionContext2 context, Object invoked, String className, String methodName, Object[] params)
	{
		// do nothing
	}

	@Override
	protected void propagateSnapshotState(TransactionContext2 context, String calledBackendName, TransactionContext4 exitState)
	{
		TransactionMonitor txService = TransactionMonitorAgentService.getTransactionMonitor();
		// The display name is the prefix followed by the backend name, so backend "Orders" is
		// registered as NAME_PREFIX + "Orders" with call type WEB_SERVICE.
		String returnValue = NAME_PREFIX + calledBackendName;
		txService.getSnapshotService().registerMethodCallType(calledBackendName, CallType.WEB_SERVICE, returnValue);
	}

	protected abstract InterceptorDelegate createCallFactory();

    private static String decodeString(char[] string)
    {
        for (int i = 0, len = string.length; i < len; i++)
        {
            // Each char is XORed with a key chosen by its index mod 5 ('<', 'Q', 27, '\025', 113
            // for positions 0 to 4). The array is changed in place and the interned result is
            // returned.
            string[i] ^= (char)((i % 5 > 3) ? 113 : ((i % 5 > 2) ? '\025' : ((i % 5 > 1) ? 27 : ((i % 5 > 0) ? 'Q' : '<'))));
        }
        return new String(string).intern();
    }
}
