/*
 * Adds a correlation header to outgoing RMI calls before they are sent. At method begin it looks
 * up the current transaction context. Only when the current exit call is of RMI type does it build
 * a header from the context and that exit call. It passes the header, together with a fixed int
 * marker, to a two-argument method on the first parameter. There is no work at method end, and
 * reflection failures are logged as errors unless marked ignorable.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class RmiClientCorrelationInterceptor extends AbstractInterceptor
{
    private static final int interceptorId =
        FastInterceptorClassRegistry.Id.WLSRMIClientCorrelationInterceptor.ordinal();
    private static final Logger log = Logger.getLogger(decodeString(decodeChars("")));
    private static final String description =
            decodeString(decodeChars(""));
    /**
     * Signature of the stub method being invoked: an int followed by an Object, matching the
     * marker and header passed to it.
     */
    private static final Class[] reflectParamTypes = new Class[] {
      Integer.TYPE, Object.class
    };
    /**
     * Passed as the int argument next to the header on every call.
     */
    public static final int CORRELATION_MARKER = 31;

	private static final String[] strings = {
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars(""))
	};

    /**
     * The name comes from the string table, while the other interceptors here keep a separate name
     * field.
     */
    public String getName() {
        return strings[4];
    }

    public String getDescription() {
        return description;
    }

    public int getInterceptorId() {
        return interceptorId;
    }

    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    public Object onMethodBeginTracked(Object targetObject, String className, String methodName, Object[] params, int invocId) {
        TransactionMonitor txAgentService = TransactionMonitorAgentService.getTransactionMonitor();
        // Get current transaction context.
        TransactionContext4 ctx = txAgentService.getCurrentTransactionContext();
        // Outside a transaction there is nothing to correlate, so the call goes on untouched.
        if (ctx == null) {
            return null;
        }

        // Add header data if called from within RMI exit call.
        ExitCall currentExitCall = ctx.getCurrentExitCall();
        // With no exit call in progress, or one of another type, the stub is left alone.
        if (currentExitCall != null && currentExitCall.getExitPointType() == TransactionExitPointType.RMI) {
            Object rmiStub = params[0];
            try {
                String correlationHeader =
                        CorrelationHelper.buildCorrelationHeader(ctx, currentExitCall);
                // Only ReflectionException2 is caught, so other runtime exceptions from building
                // the header propagate out of this method.
                ReflectionUtil.invokeMethod(rmiStub, strings[2], reflectParamTypes,
                        new Object[]{CORRELATION_MARKER, correlationHeader});
                if (log.isDebugEnabled()) {
                    log.debug(strings[0]+""+correlationHeader+strings[1]+currentExitCall+"");
                }
            } catch (ReflectionException2 refl) {
                if (!refl.isIgnorable()) {
                    log.error(strings[3], refl);
                }
            }
        }
        // No state is kept, since the end hook does nothing.
        return null;
    }

    public void onMethodEndTracked(Object objectReturned, Object targetObject, String className, String methodName, Object[] params, Throwable thrownException, Object state, int invocId) {
    }

private static char[] decodeChars(String s) {
	char[] chars = s.toCharArray();
	// A one-character input gets an extra XOR before the per-position pass.
	if (chars.length== 1) chars[0]=(char)(chars[0]^87);
	return chars;
}
/**
 * XORs each character with a key cycling every five positions, then interns the result.
 */
private static String decodeString(char[] chars) {
	int len;
	for (int i=0, a=((len=chars.length)>i?25:0); 
		 len>i; 
		 chars[i] = (char)(chars[i++]^a),a=i%5<2? i%5<1? 25 :10 :i%5<3? 38 :i%5<4? 113 : 87
	);
	return new String(chars).intern();
}
}
