/*
 * Injects a correlation value into an object taken from an intercepted call, so the value travels
 * with the current exit call. Begin and end callbacks return early on threads that
 * ReflectionHelper reports as async; otherwise they are passed to ExitCallInterceptor.
 * shouldCaptureEntry returns true, shouldCaptureExit returns false and captureExit is empty, so
 * all the work is in captureEntry. captureEntry looks up the ExitCallRule for the match point,
 * gathers a target with DataGatherFilter and hands it to injectCorrelation. injectCorrelation
 * checks the target against the rule's field spec before writing the header built by
 * CorrelationHelper.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.DataGatherFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallResult;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

public class CustomExitCallInterceptor extends ExitCallInterceptor {
    private static final String name;
    private static final String description;

    private static final Logger logger;
	
	/**
	 * Ordinal of the CustomCorrelationOutgoingInterceptor entry in
	 * FastInterceptorClassRegistry.Id, fixed in the static initializer and returned by
	 * getInterceptorId.
	 */
	private static final int interceptorId;


	public void configureRule(Object obj, ExitCallRule rule) {
	}

	@Override
    public Object onMethodBeginTracked(Object objectBeingIntercepted,
                                       String className,
                                       String methodName,
                                       Object[] params,
                                       int matchPointId) {
		// On an async thread the superclass begin processing is skipped, and null is returned as
		// the tracked object.
		boolean isAsync = ReflectionHelper.isAsyncThread();
		if (isAsync) {
			return null;
		}
        logger.debug(strings[8]);
        return super.onMethodBeginTracked(objectBeingIntercepted, className, methodName, params, matchPointId);
    }

    @Override
    public void onMethodEndTracked(Object objectBeingIntercepted,
                                   Object retValue,
                                   String className,
                                   String methodName,
                                   Object[] params,
                                   Throwable thrownException,
                                   Object tracked,
                                   int matchPointIndex) {
		// Uses the same async check as the begin callback, so end processing is skipped on the
		// same threads.
		boolean isAsync = ReflectionHelper.isAsyncThread();
		if (isAsync) {
			return;
		}
        super.onMethodEndTracked(objectBeingIntercepted, retValue, className, methodName, params, thrownException, tracked, matchPointIndex);
    }

    /**
     * Gathers the target object from the intercepted invocation and injects the exit correlation into it.
     */
    @Override
    protected void captureEntry(Object objectBeingIntercepted,
                                String className,
                                String methodName,
                                Object[] params,
                                Throwable thrownException,
                                Object returnValue,
                                TransactionContext4 transactionContext,
                                int matchPointIndex) {
        // Without an active context and a current exit call there is nothing to correlate, because
        // the header built later reads that exit call.
        if (transactionContext == null || transactionContext.getCurrentExitCall() == null) return;
        // The match point index selects the rule configured for this instrumented method. The
        // rule's gatherer config finds the target, and its field spec decides where the value is
        // written.
        ExitCallRule rule = InterceptorConfigRegistry.getRule(matchPointIndex);

        //Gather the data
        MethodInvocationDataGathererConfig mgc = rule.getGathererConfig();
        // The debug output reads the gatherer type, position and transformer type, and is built
        // only when debug logging is on.
        if(mgc != null && logger.isDebugEnabled()){
            logger.debug(strings[10] + mgc.getGathererType() + strings[11] + mgc.getPosition());
            logger.debug(strings[10] + mgc.getObjectDataTransformer().getTransformerType());
        }
        // With no gatherer config there is no target, so nothing is injected.
        if(mgc != null) {
            Object result = DataGatherFilter.gatherValue(objectBeingIntercepted, className, methodName, params, returnValue, mgc);
            if(logger.isDebugEnabled())
                logger.debug(strings[9] + result);

            // correlationStr is passed as null, so injectCorrelation always builds a fresh header
            // from the current exit call here. The boolean result is ignored.
            this.injectCorrelation(transactionContext, rule, result, null);
        }
    }

    /**
     * Returns true only when the value was written into target. It returns false for a null
     * target, a class-name mismatch, a null or failing accessor check, or any Throwable while
     * building or applying the value. A non-null correlationStr is written as given; otherwise a
     * header is built for the context's current exit call.
     */
    public boolean injectCorrelation(TransactionContext4 transactionContext, ExitCallRule rule, Object target, String correlationStr) {
        if(target != null) {
            // The runtime class name must equal the configured name exactly, so a subclass of the
            // configured class is rejected. An empty configured name skips this check.
            if(StringUtils.hasText(rule.getFieldSpec().getClassName()) &&
                    !target.getClass().getName().equals(rule.getFieldSpec().getClassName())) {
                if(logger.isDebugEnabled()) {
                    logger.debug(strings[5] + rule.getFieldSpec().getClassName()
                        + strings[4] + target.getClass().getName());
                }
                return false;
            }
            // When a signature is configured, the accessor is invoked first as a guard. A null
            // result or an exception stops injection before anything is written.
            if(StringUtils.hasText(rule.getFieldSpec().getSignature())) {
                try {
                    Object res = ReflectionHelper.invokeForString(target, rule.getFieldSpec().getTargetClass(),
                                                   rule.getFieldSpec().getAccessorName(),
                                                   rule.getFieldSpec().getSignature());
                    if(res == null) {
                        logger.debug(strings[7]);
                        return false;
                    }
                }
                catch(Exception ex) {
                    logger.warn(strings[2], ex);
                    return false;
                }
                
            }
            try {
                logger.debug(strings[1]);
                String correlationProperty =
                    (correlationStr != null) ? correlationStr : CorrelationHelper.buildCorrelationHeader(transactionContext, transactionContext.getCurrentExitCall());
                // The value is written through the same field spec used by the checks above, with
                // a fixed property key taken from the decoded string table.
                ReflectionHelper.applyValue(target, rule.getFieldSpec(),
                                            strings[6], correlationProperty);
                if(logger.isDebugEnabled())
                    logger.debug(strings[3] + target);
                return true;
            }
            catch(Throwable ex) {
                // Catching Throwable keeps reflection or header-building failures from reaching
                // the instrumented method; the method then falls through to return false.
                logger.warn(strings[0], ex);
            }
        }
        return false;
    }

    @Override
    protected ExitCall createExitCallState(TransactionContext2 tc, ExitCallInterceptor interceptor, Object thiz,
                                           String className, String methodName, Object[] params, int matchPointIndex) {
        // No exit call state of its own is created; captureEntry works on the context's existing
        // current exit call.
        return null;
    }

    /**
     * The interceptor ID.
     */
    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    /**
     * The name of the interceptor.
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * The description of the interceptor.
     */
    @Override
    public String getDescription() {
        return description;
    }

    @Override
    protected boolean isSnapshotActive() {
        return false;
    }

    @Override
    protected boolean requiresBackend(ExitCall exitCall) {
        return false;
    }

    @Override
    protected boolean shouldCaptureEntry(int matchPointIndex) {
        // Entry capture is on for every match point and exit capture is off, which matches the
        // empty captureExit below.
        return true;
    }

    @Override
    protected boolean shouldCaptureExit(int matchPointIndex) {
        return false;
    }

    @Override
    protected void captureExit(ExitCall exitCall,
                               Object tc,
                               String className,
                               String methodName,
                               Object[] params,
                               Throwable thrown,
                               Object returnValue,
                               SnapshotExitCall esec) {
    }

    /**
     * Return the type of the exit point povided by the interceptor
     *
     * @return
     */
    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.CUSTOM;
    }

    @Override
    protected ExitCallResult createHandler(Object obj,
                                           String className,
                                           String methodName,
                                           Object[] params,
                                           Throwable thrownException,
                                           Object returnValue,
                                           ExecutionContext tc,
                                           ExitCall exitCall) {
        return null;
    }

    /**
     * Priority of this ExitCallInterceptor.
     *
     * @return
     */
    @Override
    public int getPriority() {
        // Constant priority, compared with the priorities of other ExitCallInterceptor
        // implementations.
        return 6001;
    }

    /**
     * Only a single-character input gets an extra XOR with 0x51; longer inputs pass through
     * unchanged. decodeString then overwrites the returned array in place.
     */
    private static char[] prepareChars(String encoded) {
        char[] chars = encoded.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 0x51);
        }
        return chars;
    }

    /**
     * XORs each character in place with one of five keys chosen by its index modulo 5, then
     * interns the result. For example, index 7 gives 7 % 5 = 2, so it uses the case 2 key.
     */
    private static String decodeString(char[] encoded_chars) {
        char[] curr_chars = encoded_chars;
        char c;
int length = curr_chars.length;
int i = 0;
while(length > i){c = curr_chars[i];
switch(i % 5){
case 0: 
curr_chars[i] = (char) (c ^ 59);
break;
case 1: 
curr_chars[i] = (char) (c ^ 29);
break;
case 2: 
curr_chars[i] = (char) (c ^ 108);
break;
case 3: 
curr_chars[i] = (char) (c ^ 88);
break;
default: 
curr_chars[i] = (char) (c ^ 81);
}
i++;
}
return new String(curr_chars).intern();}

    static {
        // Builds the message table used by the log calls and the property key passed to
        // applyValue. Each index must stay in step with its use above.
        String[] decoded_strings = new String[12];
        decoded_strings[0] = decodeString(prepareChars(""));
        decoded_strings[1] = decodeString(prepareChars(""));
        decoded_strings[2] = decodeString(prepareChars(""));
        decoded_strings[3] = decodeString(prepareChars(""));
        decoded_strings[4] = decodeString(prepareChars(""));
        decoded_strings[5] = decodeString(prepareChars(""));
        decoded_strings[6] = decodeString(prepareChars(""));
        decoded_strings[7] = decodeString(prepareChars(""));
        decoded_strings[8] = decodeString(prepareChars(""));
        decoded_strings[9] = decodeString(prepareChars(""));
        decoded_strings[10] = decodeString(prepareChars(""));
        decoded_strings[11] = decodeString(prepareChars(""));
        strings = decoded_strings;

        name = decodeString(prepareChars(""));
        description = decodeString(prepareChars(""));

        // The logger name is decoded the same way, so the static decode helpers must not depend on
        // any field set in this block.
        logger = Logger.getLogger(decodeString(prepareChars("")));

        // Ties this interceptor's id to a fixed registry entry, so reordering that enum changes
        // the value getInterceptorId returns.
        interceptorId = FastInterceptorClassRegistry.Id.CustomCorrelationOutgoingInterceptor.ordinal();
    }
    /**
     * Declared after the static block but assigned inside it. Java allows this because the
     * assignment uses the simple field name.
     */
    private static final String[] strings;
}
