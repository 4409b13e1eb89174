/*
 * Entry-point interceptor for incoming Spring RMI invocations, built on
 * SpringBeanEntryInterceptor. On each begin it reads a correlation value from the first method
 * argument by reflection. It stores that value in the CorrelationContextHolder instance, then runs
 * the base begin logic. isExplicitlyEnabled reads the same holder and reports enabled only when a
 * non-null value is stored there. Snapshot state propagation is overridden to do nothing.
 * AgentFlags.counter is bumped when AgentFlags.controlFlag was set at entry.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ClassNameConstants;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.SpringBeanEntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

public class SpringRmiEntryPointInterceptor extends SpringBeanEntryInterceptor {

    /**
     * Ordinal of SpringRMIEntryPointInterceptor in FastInterceptorClassRegistry.Id; reordering
     * that enum changes the id.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.Id.SpringRMIEntryPointInterceptor.ordinal();
    private static final Logger log;
    /**
     * Single String parameter: the signature of the method called on the inbound request to read
     * the correlation.
     */
    private static final Class[] paramTypes;
    private static final String name;
    private static final String description;

    private static final String strings[];
    
    static {
         String[] tmpArray = new String[6];
        // Strings here go straight to decodeString with no prepareChars step, unlike the other
        // classes shown. The logger below uses name as its category.
        name = decodeString("".toCharArray());
        description = decodeString("".toCharArray());
        tmpArray[0] = decodeString("".toCharArray());
        tmpArray[1] = decodeString("".toCharArray());
        tmpArray[2] = decodeString("".toCharArray());
        tmpArray[3] = decodeString("".toCharArray());
        tmpArray[4] = decodeString("".toCharArray());
        tmpArray[5] = decodeString("".toCharArray());
        strings = tmpArray;
        log = Logger.getLogger(name);
        paramTypes= new Class[]{ String.class};
    }

    public SpringRmiEntryPointInterceptor() {
    }

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    public Object onMethodBeginTracked(Object invokee, String className, String methodName, Object[] methodArgs, int invocableId) {
        // Read once at entry, so the counter update follows the flag's value at call start.
        boolean controlFlag = AgentFlags.controlFlag;

        // read the correlation id from the request and store it in the context holder
        String correlationId = this.extractCorrelationId(methodArgs);

        CorrelationContextHolder correlationContextHolder = CorrelationContextHolder.getInstance();

        // Called even when extraction yields null, before the base logic runs.
        correlationContextHolder.setCorrelationId(correlationId);

        Object result = super.onMethodBeginTracked(invokee, className, methodName, methodArgs, invocableId);

        // The counter moves only when the flag was set at call start.
        if (controlFlag) {
            AgentFlags.counter++;
        }

        return result;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    protected boolean isExplicitlyEnabled(Object invokee, String className, String methodName, Object[] methodArgs) {
        CorrelationContextHolder contextHolder = CorrelationContextHolder.getInstance();

        // Example: a request with no correlation value leaves null in the holder, so this returns
        // false.
        return contextHolder.getCorrelationId() != null;
    }

    /**
     * Does nothing, so no snapshot state is carried from the old context to the correlation
     * context.
     */
    @Override
    protected void propagateSnapshotState(TransactionContext2 oldTxContext, String oldUserExperienceClientStr, TransactionContext4 txContextForCorrelation) {

    }


    /**
     * Returns the correlation id read from the first argument, or null.
     */
    private String extractCorrelationId(Object[] params) {
        // Trace line marks each extraction attempt, before any argument check.
        if (log.isTraceEnabled()) {
            log.trace(strings[2]);
        }

        String correlationIdStr = null;
        // Null params, an empty array or a null first argument all return null without any
        // reflection call.
        if (params != null) {
            if (params.length > 0) {
                Object inboundReq = params[0];
                if (inboundReq != null) {
                    try {

                        // Invokes the method named by strings[3] on the first argument with
                        // ClassNameConstants.CORRELATION_HEADER_ARGS. The cast means a non-String
                        // return throws ClassCastException, which this catch does not handle.
                        correlationIdStr = (String) ReflectionUtil.invokeMethod(inboundReq, strings[3], paramTypes, ClassNameConstants.CORRELATION_HEADER_ARGS);

                        // Debug logging never changes the result: each branch below ends by
                        // returning correlationIdStr.
                        if (log.isDebugEnabled()) {
                            if(correlationIdStr != null) {
                              log.debug(strings[1] + correlationIdStr + strings[4]);
                              if (!AgentFlags.controlFlag) {
                                  return correlationIdStr;
                              }
                            }
                            log.debug(strings[0]);
                        }
                    }
                    catch (ReflectionException2 e) {
                        // On failure the value stays null, so the holder receives null and
                        // isExplicitlyEnabled reports false.
                        if (!e.isSuppressed()) {
                            log.warn(strings[5], e);
                        }
                    }
                }
            }
        }

        return correlationIdStr;
    }

    /**
     * Position-based XOR decode with five constants cycling by index mod 5; the array is modified
     * in place and the result interned.
     */
    private static String decodeString(char[] chars) {
        for (int i = 0, len = chars.length; i < len; i++)
        {
            switch (i % 5)
            {
                case 0:
                    chars[i] ^= 'R';
                    break;
                case 1:
                    chars[i] ^= '\024';
                    break;
                case 2:
                    chars[i] ^= '\'';
                    break;
                case 3:
                    chars[i] ^= '\026';
                    break;
                default:
                    chars[i] ^= '\017';
            }
        }
        return new String(chars).intern();
    }
}
