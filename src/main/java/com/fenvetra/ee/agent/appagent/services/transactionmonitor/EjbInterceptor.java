/*
 * Intercepts EJB invocations: before the inherited begin handling runs, it applies the current
 * settings, asks the second method argument for a correlation context through reflection and hands
 * its text to CorrelationContextHolder. createEntryPoint wraps each call in a
 * MethodInvocationContext. propagateSnapshotState later unwraps that context, reads names from the
 * call's first argument and registers the call as an EJB call with the snapshot service, once
 * under the bean name and once under the called class name. Short names are cached per full name
 * in a map shared across threads.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry.Id;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MethodInvocationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.CorrelationContextHolder;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EjbInterceptor extends EjbTransactionDetector {
    private static final String strings[] = { decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")) };

    /**
     * Identifier taken from the ordinal of the WLSEJBInterceptor registry entry and returned by
     * getInterceptorId.
     */
    private static final int interceptorId = Id.WLSEJBInterceptor.ordinal();

    private static final Logger log = Logger.getLogger(decodeString(toXorChars("")));
    
    
    public static boolean ejbTracingEnabled = false;

    /**
     * Shared across threads, hence a concurrent map; maps the name read through nameFields to the
     * one read through fallbackNameFields.
     */
    private static Map<String, String> nameCache = new ConcurrentHashMap<String, String>(128);

    private static final String[] nameFields = new String[] { decodeString(toXorChars("")),
            decodeString(toXorChars("")) };
    private static final String[] fallbackNameFields = new String[] { decodeString(toXorChars("")),
            decodeString(toXorChars("")) };


    @Override
    protected TransactionContext4 createEntryPoint(TransactionContext2 context, Object jndiService, String methodName, String descriptor, Object[] params, int lineNumber) {
        // Assumes the context offers a MethodInvocationContext service; propagateSnapshotState
        // later casts the returned entry point back to that type.
        MethodInvocationContext info = (MethodInvocationContext)context.getService(MethodInvocationContext.class);
        return info.forInvocation(jndiService, methodName, descriptor, params);
    }


    public int getInterceptorId() {
        return interceptorId;
    }

    /**
     * Reads the correlation context from the second method parameter and hands it to the
     * {@link CorrelationContextHolder} before the default handling runs.
     */
    @Override
    public Object onMethodBeginTracked(Object invokingObject, String methodName, String methodSignature, Object[] methodParameters, int agentExecutionId) {
        // Settings are re-applied on every call, so a configuration change takes effect at the
        // next intercepted invocation.
        super.applyConfiguration(TransactionMonitorAgentService.getTransactionMonitor().getConfiguration().getCurrentSettings());

        // Requires at least two arguments; only ReflectionException2 is caught below, so any other
        // failure leaves this method without running the inherited handling.
        Object messageObject = methodParameters[1];
        try {
            // Calls the one-int-parameter method strings[6] on the argument with the value 0x1f
            // (31); a null result adds nothing to the holder.
            Object correlationContextObj = ReflectionUtil.invokeMethod(messageObject, strings[6], ReflectionFlags.INT_PARAM_TYPES, new Object[] { Integer.valueOf(0x1f) });

            if (correlationContextObj != null) {
                CorrelationContextHolder.getInstance().addCorrelationContext(correlationContextObj.toString());
                if (log.isDebugEnabled()) {
                    log.debug(strings[4] + correlationContextObj);
                }
            }
        }
        catch (ReflectionException2 ex) {
            // Ignorable reflection failures are dropped silently and others are logged with the
            // call description; either way the inherited handling still runs.
            if (!ex.isIgnorable()) {
                log.error(strings[5] + MethodExecutionEnvironment.toString(invokingObject, methodName, methodSignature, methodParameters), ex);
            }
        }

        return super.onMethodBeginTracked(invokingObject, methodName, methodSignature, methodParameters, agentExecutionId);
    }

    @Override
    protected void propagateSnapshotState(TransactionContext2 context, String functionClassname, TransactionContext4 ejbCallInfo) {

        MethodExecutionEnvironment mee = ((MethodInvocationContext)ejbCallInfo).getExecutionEnvironment();

        // A null first argument skips both registrations.
        Object proxyObj = mee.getParamValues()[0];
        if (proxyObj != null) {
            try {
                // the short name is cached per full name, so the fallback lookup runs once per bean
                String home = (String)ReflectionUtil.getFirstFieldValue(proxyObj, nameFields);
                // A null name from either lookup makes ConcurrentHashMap throw
                // NullPointerException, which the catch below logs; two threads that miss the
                // cache at once may both run the fallback lookup.
                String short_home = nameCache.get(home);
                if (short_home == null) {
                    short_home = (String)ReflectionUtil.getFirstFieldValue(proxyObj, fallbackNameFields);
                    nameCache.put(home, short_home);
                }
                SnapshotService recorder = TransactionMonitorAgentService.getTransactionMonitor().getSnapshotService();
                // record the call under the bean's name
                recorder.registerCallType(home, CallType.EJB, strings[0] + short_home);

                // record the call under the called class name
                recorder.registerCallType(functionClassname, CallType.EJB, strings[0] + functionClassname);
            }
            catch (Exception ex) {
                log.error(strings[1] + mee.toString(), ex);
            }
        }
    }

    public String getName() {
        return strings[3];
    }

    public String getDescription() {
        return strings[2];
    }

	private static char[] toXorChars(String str) {
		char ac[] = str.toCharArray();
	    if(ac.length == 1)
	         ac[0] ^= 62;
	  return ac;
	}

	/**
	 * Each character is XORed in place with the key value at i % 5, after toXorChars has XORed a
	 * lone character with 62; the result is interned.
	 */
	private static String decodeString(char ac[]) {
		for(int i = 0; i < ac.length; i++)
            ac[i] ^= ((char)(new int[] {
                104, 8, 118, 102, 62
            }[i % 5]));

	  return (new String(ac)).intern();
	}
}
