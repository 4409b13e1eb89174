/*
 * Captures the formatted message of a Logback logging event and reports it at most once per
 * pending mark on the transaction's correlation header. interceptEntry gates the inherited entry
 * handling: it proceeds only when the interceptor is enabled, a transaction context exists and the
 * header says an intercept is pending, and it clears that mark first. extractMessageArg reads a
 * field of the first argument by reflection, mapLogMethod maps every method to one name, and
 * extractMessage formats the caller with ObjectFormatter.formatLogback.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorDetails;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;

public class LogbackFormattedMessageInterceptor extends MatcherExitHook {
	
	/**
	 * Unlike the sibling interceptors, literals here go straight to xorToString with no
	 * single-character pre-step.
	 */
	private static final String name = xorToString("".toCharArray());
	private static final String description = xorToString("".toCharArray());
	private static final int interceptorId = FastInterceptorClassRegistry.Id.LogbackFormattedMessageInterceptor.ordinal();
	private static boolean disabled = false;
	
	private static final String[] strings = new String [] {
		xorToString("".toCharArray()),
		xorToString("".toCharArray()),
		xorToString("".toCharArray())
	};
	
	public int getInterceptorId()
    {
  		return interceptorId;
    }
	
	public String getName() {

		return name;
	}
	
	public String getDescription() {

		return description;
	}
	
    @Override
    protected String extractMessageArg(Object target, String className, Object[] arguments, int specificInterceptorId)
    {
    	// An empty array or a null first argument yields null, the same as the disabled case.
    	if(!disabled && arguments.length > 0 && arguments[0] != null){
    		try {
				// read the message from the first argument by reflection
				return (String)ReflectionUtil.getValue(arguments[0], strings[2]);
			} catch (ReflectionException2 e) {
				log.error(strings[1], e);
				return null;
			}
    	}
    	
    	return null;
    }

    @Override
    protected String mapLogMethod(Object target, String className, String logMethod, Object[] arguments, int specificInterceptorId)
    {
        // The inputs are ignored; every intercepted method maps to strings[0].
        return strings[0];
    }
    
	@Override
	protected ErrorDetails interceptEntry(TransactionContext2 transactionContext, String className, String methodName,
			Object target, String responseString, String dataString,
			Object[] arguments, int specificInterceptorId) {

		CorrelationHeader header = transactionContext != null ? transactionContext.getCorrelationHeader() : null;
			
		// intercept only once: the pending mark is cleared before handing on
		if(!disabled && transactionContext != null && header.isInterceptPending()){
			// Clearing the mark before delegating means a later entry under the same header
			// returns null until the mark is set again.
			header.setInterceptPending(false);
			return super.interceptEntry(transactionContext, className, methodName, target,
			responseString, dataString, arguments,
			specificInterceptorId);
		}
		return null;
    }
    
    @Override
    protected String extractMessage(Object caller, Object[] parameters /*unused*/)
  	{
    	return ObjectFormatter.formatLogback(caller);
  	}

	/**
	 * Set if log message interceptor should be disabled. A disabled interceptor
	 * extracts no message argument and intercepts nothing.
	 */
	public static void setDisabled(boolean doDisable)
	{
		disabled = doDisable;
	}

	private static String xorToString(char[] myCharArray) {
		// Each character is XORed with a key picked by index mod 5. For example, index 3 uses 32
		// and index 8 (8 % 5 = 3) uses 32 again.
		for (int i = 0, l = myCharArray.length; i < l; i++) {
			myCharArray[i] ^= (char) (i % 5 == 0 ? 124 :
				i % 5 == 1 ? 69 : i % 5 == 2 ? 73 : i % 5 == 3 ? 32 : 117);
		}
		return new String(myCharArray).intern();
	}

}
