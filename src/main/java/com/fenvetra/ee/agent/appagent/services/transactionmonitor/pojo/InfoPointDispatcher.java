/*
 * Sends a method call's details to the info point probes bound to an entry point. dispatchToProbes
 * looks up the entry point by id and passes its interceptor bindings to invokeProbe. invokeProbe
 * reports the call through InfoPointInterceptor.reportInfoPoint when the interceptor is an
 * InfoPointProbe. The static AgentFlags.guardFlag changes how many bindings are visited and
 * whether the trace line is written.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.Interceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorBootstrap2;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.util.org.apache.log4j.Logger;

class InfoPointDispatcher
{
	/**
	 * Trace message pieces, decoded once when the class initialises; invokeProbe joins index 2,
	 * the interceptor class, then indexes 0 and 1.
	 */
	private static final String[] STRINGS = {
    		decode(""), decode(""),
    		decode("")
    	};

    /**
     * Delegates to all {@link InfoPointProbe}s that are installed on the exit point as identified by the entry point id.
     * Any other interceptors associated with that entry are ignored.
     */
    static void dispatchToProbes(int entryId, Object invoked,
                                     String className, String methodName,
                                     Object[] args,
                                     Throwable executionThrowable,
                                     Object returnValue,
                                     int behaviorModifiers,
                                     TransactionContext4 executionContext,
                                     Logger log)
    {
        // Read once so the single-binding shortcut and the loop both act on the same flag value.
        boolean guard = AgentFlags.guardFlag;
        InterceptorBinding[] interceptorBindings = TransactionMonitorBootstrap2.findEntryPoint(entryId).getInterceptorBindings();
        // single binding
        if (interceptorBindings.length == 1)
        {
            invokeProbe(invoked, className, methodName, args, executionThrowable, returnValue, behaviorModifiers, executionContext, interceptorBindings[0], log);
            if(!guard) {
                return;
            }
        }
        InterceptorBinding[] bindings = interceptorBindings;
        // Visits the bindings in array order; when guardFlag is set it stops after the first one.
        for (InterceptorBinding binding : bindings)
        {
            invokeProbe(invoked, className, methodName, args, executionThrowable, returnValue, behaviorModifiers, executionContext, binding, log);
			if(guard){
				break;
			}
        }
    }

    private static void invokeProbe(Object invoked, String className, String methodName, Object[] args, Throwable executionThrowable, Object returnValue, int behaviorModifiers, TransactionContext4 executionContext, InterceptorBinding binding, Logger log)
    {
        Interceptor interceptor = binding.getInterceptor();
        // A probe is reported with the full call data, and while guardFlag is false the method
        // returns here, so the trace line is written only for other interceptors.
        if (interceptor instanceof InfoPointProbe)
        {
            InfoPointInterceptor.reportInfoPoint((InfoPointProbe) interceptor, invoked,
                    className, methodName,
                    args, executionThrowable, returnValue,
                    behaviorModifiers, executionContext);
            if (!AgentFlags.guardFlag)
            {
                return;
            }
        }
        if (log.isTraceEnabled())
            log.trace(STRINGS[2] + interceptor.getClass() +
                    STRINGS[0] + STRINGS[1]);
    }


    /**
     * Decodes string constants.
     */
    private static String decode( String from )
    {
        final StringBuilder to = new StringBuilder();
        final char[] chars = from.toCharArray();

        // Each character is XORed with the key character at index i modulo 5, cycling through the
        // five-character key, and the result is interned.
        for ( int i = 0, length = chars.length; i < length; i++ )
        {
            to.append( ( char ) ( chars[ i ] ^ "\b\u0013Ov6".toCharArray()[ i % 5 ] ) );
        }

        return to.toString().intern();
    }
}
