/*
 * Captures the message of an intercepted SLF4J-style logging call for MatcherExitHook.
 * extractMessageArg takes the string form of the last argument, mapLogMethod returns one fixed
 * name for every method, and extractMessage renders the target with targetToString. The static
 * fields come from literals passed through the two private character routines.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.util.org.apache.log4j.Logger;

public class SLF4JLoggerMessageInterceptor extends MatcherExitHook {

	private static final String name = xorToString(toCharArrayXor(""));
	private static final String description = xorToString(toCharArrayXor(""));
	private static final int interceptorId = FastInterceptorClassRegistry.Id.SLF4JLoggerMessageInterceptor.ordinal();
	
	/**
	 * Volatile, so a change made through setDisabled on one thread is seen by threads running the
	 * interceptor.
	 */
	private static volatile boolean disabled = false;

    private static final String placeholder = xorToString(toCharArrayXor(""));
    private static final Logger log = Logger.getLogger(xorToString(toCharArrayXor("")));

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
    protected String extractMessageArg(Object caller, String className, Object[] arguments, int specificInterceptorId){
    	// An empty argument array returns null before the last element is indexed, which avoids
    	// index -1.
    	if(arguments.length<1 || disabled){
    		return null;
    	}
    	// String.valueOf turns a null last argument into the text "null". With arguments {format,
    	// arg1, arg2}, the result is arg2's string form.
    	return String.valueOf(arguments[arguments.length-1]);
    }

    @Override
    protected String mapLogMethod(Object target, String className, String logMethod, Object[] arguments, int specificInterceptorId){
        return placeholder;
    }
    
    @Override
    protected String extractMessage(Object target, Object[] parameters /*unused*/)
	{
		return targetToString(target);
	}

	/**
	 * Set if log message interceptor should be disabled. A disabled interceptor
	 * extracts no message argument.
	 */
	public static void setDisabled(boolean doDisable)
	{
		disabled = doDisable;
	}

	/**
	 * Only a one-character input is altered, XORed with 106 before the per-index keys are applied.
	 */
	private static char[] toCharArrayXor(String s) {
  		char[] myCharArray = s.toCharArray();
  		if (myCharArray.length == 1)
  			myCharArray[0] = (char) (myCharArray[0] ^ (char) 106);
  		return myCharArray;
  	}
    
    private static String xorToString(char[] myCharArray) {
        // The keys repeat every five characters by index mod 5. For example, index 2 and index 7
        // both use 1.
        for (int i = 0, l = myCharArray.length; i < l; i++) {
            myCharArray[i] ^= (char) (i % 5 == 0 ? 35 :
                           i % 5 == 1 ? 103 : i % 5 == 2 ? 1 : i % 5 == 3 ? 1 : 106);
        }
        return new String(myCharArray).intern();
    }
	
}
