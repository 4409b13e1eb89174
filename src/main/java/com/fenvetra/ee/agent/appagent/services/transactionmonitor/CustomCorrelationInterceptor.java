/*
 * Reads a correlation value from an intercepted method's object, arguments or return value, and
 * either keeps it on the thread's context or hands it to CorrelationHelper to join or start a
 * transaction. onMethodBeginTracked looks up the rule for rcFenceId. If the gatherer type matches
 * strings[6], it returns the shared lock object so that gathering waits for method end, when the
 * return value exists. Otherwise it gathers and handles the value at once, and returns a Byte
 * marker when a transaction was created. onMethodEndTracked hands a Byte marker to the superclass,
 * does the deferred gathering for the lock marker, and returns early on null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNodeKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.DataGatherFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.AbstractPojoEntryPoint;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

public class CustomCorrelationInterceptor extends AbstractPojoEntryPoint {

    /**
     * Ordinal of CustomCorrelationIncomingInterceptor in the registry's Id enum, so it follows
     * that enum's order.
     */
    private static final int interceptorId;

    /**
     * Sentinel begin result meaning "gather at method end"; this class never synchronizes on it.
     */
    private static final Object lock;
    private static final String name;
	private static final String description;

    /**
     * Delay handed to the invocation tracer's schedule call on the end path that is not
     * store-only.
     */
    private static final long timeoutMillis = 30000L;

    private static final Logger logger;

    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] args, int rcFenceId) {

        // On async threads nothing is gathered, and returning null gives no marker.
        if (ReflectionHelper.isAsyncThread())
        	return null;
        Byte marker = null;
        // The rule and its gatherer config are read outside the try block, so a failure here
        // reaches the caller instead of being logged.
        ExitCallRule rule = InterceptorConfigRegistry.getRule(rcFenceId);
        MethodInvocationDataGathererConfig dataGathererConfig = rule.getDataGathererConfig();
        // A non-null config of this gatherer type is deferred: returning lock makes
        // onMethodEndTracked gather the value once returnVal is available.
        if (dataGathererConfig != null && dataGathererConfig.getGathererType().equals(strings[6])){
        	return lock;
        }
        else{
	        if(logger.isDebugEnabled()) {
	            logger.debug(strings[11] + MethodExecutionEnvironment.toString(invokedObject, className, methodName, args));
	            logger.debug(strings[12] +dataGathererConfig );
	        }
	        if(dataGathererConfig != null) {
	    		String alias = rule.getCorrelationConfig().getAlias();
	    		// An empty alias is turned into null before it is passed to gatherValue.
	    		if (StringUtils.isEmpty(alias))
	    			alias = null;
	       		// returnVal is null here because the method has not run yet.
	       		Object resultObj = DataGatherFilter.gatherValue(invokedObject, className, methodName, args, null, dataGathererConfig, alias);
                if(logger.isDebugEnabled()) {
                    logger.debug(strings[5] + resultObj);
                }
	            if(resultObj != null) {
	                try {
	                    // Any Throwable from reading or processing the value is caught below and
	                    // logged as a warning, so the intercepted method still runs.
	                    String result = ReflectionHelper.readValue(resultObj, rule.getCorrelationConfig());
	                    if(logger.isDebugEnabled()) {
	                        logger.debug(strings[2] + result + "");
	                    }
	
	                    if (!StringUtils.isEmpty(result)){
	                        // In store-only mode the value is only placed on the thread's
	                        // correlation context and no transaction is started.
	                        if (rule.getCorrelationConfig().isStoreOnly()){
	                            if(logger.isDebugEnabled()) {
	                                logger.debug(strings[13]);
	                            }
	                            getCorrelationContext().setCorrelationValue(result);
	                        }
	                        else{
	                            TransactionMonitor transactionMonitor = TransactionMonitorAgentService.getTransactionMonitor();
	                            // Only when processIncomingHeader reports a created transaction
	                            // does begin return a Byte marker, which makes method end delegate
	                            // to the superclass.
	                            boolean created = CorrelationHelper.processIncomingHeader(result);
	                            if (created) {
	                                marker = toEntryType((byte)1);
	                            }
	                            if(logger.isDebugEnabled()) {
	                                logger.debug(strings[9]);
	                            }
	                        }
	                    }
	                } catch (Throwable t) {
	                    logger.warn(strings[10] + MethodExecutionEnvironment.toString(invokedObject, className, methodName, args), t);
	                }
	            }
	        }
        }

        // Null when nothing was created: store-only, an empty value, no gathered object, or a
        // caught failure. Method end then does nothing.
        return marker;
    }


    @Override
    public void onMethodEndTracked(Object beginResult, Object invokedObject, String className, String methodName, Object[] args, Throwable throwable, Object returnVal, int rcFenceId) {
    	if (ReflectionHelper.isAsyncThread())
    		return;
        // Null means begin skipped the call or created nothing, so there is nothing to finish.
        if (beginResult == null){
            return;

        }

        if (beginResult instanceof Byte) {
            // a new transaction was created in method begin
            super.onMethodEndTracked(beginResult,invokedObject,className, methodName, args,throwable,returnVal,rcFenceId);
            return;
        }

        try {
            ExitCallRule rule = InterceptorConfigRegistry.getRule(rcFenceId);
            MethodInvocationDataGathererConfig dataGathererConfig = rule.getDataGathererConfig();
            // Begin returns a non-Byte marker only for a non-null config of this type, so this
            // path runs for that deferred case.
            if (dataGathererConfig.getGathererType().equals(strings[6])){
                if(logger.isDebugEnabled()) {
                    logger.debug(strings[7] + MethodExecutionEnvironment.toString(invokedObject, className, methodName, args));
                    logger.debug(strings[8] +dataGathererConfig );
                }
                String alias = rule.getCorrelationConfig().getAlias();
                if (StringUtils.isEmpty(alias))
                    alias = null;
                // Now returnVal is passed as well, so the gatherer can read the method's result.
                Object resultObj = DataGatherFilter.gatherValue(invokedObject, className, methodName, args, returnVal, dataGathererConfig, alias);
                if(logger.isDebugEnabled()) {
                    logger.debug(strings[5] + resultObj);
                    if (resultObj != null){
                        logger.debug(resultObj.getClass().getName());
                    }
                }
                if(resultObj != null) {
                    String result = ReflectionHelper.readValue(resultObj, rule.getCorrelationConfig());
                    if(logger.isDebugEnabled()) {
                        logger.debug(strings[2] + result + "");
                    }
                    TransactionMonitor tm = TransactionMonitorAgentService.getTransactionMonitor();
                    if (!StringUtils.isEmpty(result)){
                        // Store-only at end also finishes the thread's pending result context:
                        // mark it completed, attach the tracer's call graph, and complete it at
                        // ROOT_NODE. Without a tracer it only logs.
                        if (rule.getCorrelationConfig().isStoreOnly()){
                            if(logger.isDebugEnabled()) {
                                logger.debug(strings[1]);
                            }
                            getCorrelationContext().setCorrelationValue(result);
                            TransactionContext2 tctx = tm.getThreadContext();
                            TransactionContext3 invocationTracer = tctx.getInvocationTracer();
                            TransactionContext4 resultContext = tctx.getResultContext();
                            if (resultContext != null) {
                                if(logger.isDebugEnabled()) {
                                    logger.debug(strings[4] + resultContext.getId());
                                }
                                if (invocationTracer != null) {
                                    resultContext.setCompleted(true);
                                    resultContext.getSnapshot().setCallGraph(invocationTracer.getCallGraph());
                                    tm.completeTransaction(resultContext, RootNodeKey.ROOT_NODE);
                                }
                                else {
                                    logger.debug(strings[3]);
                                }
                            }
                            // Returning here keeps the store-only path away from
                            // processIncomingHeader and the tracer scheduling below.
                            return;
                        }
                        // The created flag is ignored here. Instead the thread's invocation tracer
                        // is scheduled with the 30000 ms timeout and the thread context.
                        CorrelationHelper.processIncomingHeader(result);
                        TransactionContext2 tctx = tm.getThreadContext();
                        tctx.getInvocationTracer().schedule(timeoutMillis, tctx);
                    }
                }
            }
        } catch (Throwable t) {
            // Every Throwable on the end path is logged and swallowed so the application's method
            // completes normally.
            logger.warn(strings[0] + MethodExecutionEnvironment.toString(invokedObject, className, methodName, args), t);
        }
    }

    /** The thread's context, which keeps the correlation value for the thread's exit calls. */
    private com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3 getCorrelationContext() {
        // Casts the monitor's thread context to the common-package TransactionContext3;
        // onMethodEndTracked uses the same call's result as TransactionContext2.
        return (com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3) TransactionMonitorAgentService
                .getTransactionMonitor().getThreadContext();
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    @Override
	public int getPriority() {
		return 10000;
	}

    /**
     * Copies the string to a new char array. Only when the array has exactly one char is that char
     * XORed with 0x55 before decodeString runs; longer arrays pass through unchanged.
     */
    private static char[] toCharArray2(String stringToCopy)
    {
        char[] chars = stringToCopy.toCharArray();
        if (chars.length == 1)
            chars[0] ^= 0x55;
        return chars;
    }


    /**
     * XORs each char in place with a key picked by index mod 5 (123, 19, 13, 32, 85). For example,
     * index 7 uses 13 because 7 % 5 = 2. The caller's array is changed, and the result is
     * interned.
     */
    static private String decodeString(char[] a)
    {
        int rlen = a.length;
        int encryptedByte_i = 0;
        int end = rlen;
        while (end > encryptedByte_i)
        {
            char abyte = a[encryptedByte_i];
            char key = 0;
            switch (encryptedByte_i % 5) {
                case 0:
                    key = 123;
                    break;
                case 1:
                    key = 19;
                    break;
                case 2:
                    key = 13;
                    break;
                case 3:
                    key = 32;
                    break;
                case 4:
                    key = 85;
                    break;
            }

            a[encryptedByte_i] = (char)(abyte ^ key);
            // The bound is reset to the array length on each pass, so the loop covers every index
            // once.
            end = (rlen = a.length);
            encryptedByte_i++;
        }
        String result = new String(a);
        return result.intern();
    }


    private static final String[] strings;
    static
    {
         // Fourteen slots, for indices 0 to 13, used by the log messages and by the gatherer-type
         // comparison.
         strings = new String[14];
         name = decodeString( toCharArray2( "" ) );
         description = decodeString( toCharArray2( "" ) );

		strings[0] = decodeString( toCharArray2( "" ) );
		strings[1] = decodeString( toCharArray2( "" ) );
		strings[2] = decodeString( toCharArray2( "" ) );
		strings[3] = decodeString( toCharArray2( "" ) );
		strings[4] = decodeString( toCharArray2( "" ) );
		strings[5] = decodeString( toCharArray2( "" ) );
		strings[6] = decodeString( toCharArray2( "" ) );
		strings[7] = decodeString( toCharArray2( "" ) );
		strings[8] = decodeString( toCharArray2( "" ) );
		strings[9] = decodeString( toCharArray2( "" ) );
		strings[10] = decodeString( toCharArray2( "" ) );
		strings[11] = decodeString( toCharArray2( "" ) );
		strings[12] = decodeString( toCharArray2( "" ) );
		strings[13] = decodeString( toCharArray2( "" ) );

		interceptorId = FastInterceptorClassRegistry.Id.CustomCorrelationIncomingInterceptor.ordinal();
		lock = new Object();
		// The logger name comes from the same two-step routine as the other strings.
		logger = Logger.getLogger( decodeString( toCharArray2( "" ) ) );
    }



}
