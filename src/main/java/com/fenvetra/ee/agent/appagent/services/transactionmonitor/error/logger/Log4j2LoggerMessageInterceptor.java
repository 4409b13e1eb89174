/*
 * Captures the message of an intercepted logging call for the MatcherExitHook flow.
 * extractMessageArg pulls the text from the call's last argument, mapLogMethod translates the
 * called method's name through a fixed table, and extractMessage renders the target with
 * targetToString. A static disabled flag, set through setDisabled, makes extractMessageArg return
 * null for every instance. Static initializers run in textual order: the first block builds the
 * names and lookup table, then the logger field is set, then the second block sets the id.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

public class Log4j2LoggerMessageInterceptor extends MatcherExitHook {
	
	private static final String name;
	private static final String description;
	private static final int interceptorId;
	
	private static final String[] strings;

    static {
    	
    	description = xorToString(toCharArrayXor(""));
    	name = xorToString(toCharArrayXor(""));
    	// Index use: 0 to 3 belong to mapLogMethod, 4 is the debug text, 5 is the method checked
    	// for, and 6 is the method invoked.
    	strings = new String[] {
	    	xorToString(toCharArrayXor("")),
	    	xorToString(toCharArrayXor("")),
	    	xorToString(toCharArrayXor("")),
	    	xorToString(toCharArrayXor("")),
	    	xorToString(toCharArrayXor("")),
	    	xorToString(toCharArrayXor("")),
	    	xorToString(toCharArrayXor(""))
    	};
    	
    }
	
	private static final Logger log = Logger.getLogger(xorToString(toCharArrayXor("")));
	 
	
    static {
    	
        interceptorId = FastInterceptorClassRegistry.Id.Log4j2LoggerMessageInterceptor.ordinal();
    }
	
	public int getInterceptorId() {
		
		return interceptorId;
	}

	public String getName() {

		return name;
	}

	public String getDescription() {

		return description;
	}
	private static boolean disabled = false; //initially false
	
    @Override
    protected String extractMessageArg(Object caller, String className, Object[] arguments, int specificInterceptorId) {
    	
    	// This check comes first, so a disabled interceptor does no reflection or string
    	// conversion.
    	if(disabled){
    		return null;
    	}
    	return extractLastString(arguments,false);

    }

    @Override
    protected String mapLogMethod(Object target, String className, String logMethod, Object[] arguments, int specificInterceptorId) {
        
        // Matching ignores case. strings[0] maps to strings[1], strings[2] maps to strings[3], and
        // any other name maps to null.
        if (logMethod.equalsIgnoreCase(strings[0]))
            return strings[1];
        else if (logMethod.equalsIgnoreCase(strings[2]))
            return strings[3];
        else
            return null;
    }
	
	@Override
	protected String extractMessage(Object target, Object[] parameters /*unused*/)
	{
		return targetToString(target);
	}
	
	/**
	 * isLoggerLog picks the argument one from the end (false) or two from the end (true). For
	 * example, with three arguments the index is 2 or 1. An array shorter than that step returns
	 * null.
	 */
	protected static String extractLastString(Object[] args, boolean isLoggerLog) {
		String message = null;
		int stepBack = isLoggerLog ? 2 : 1;
		// extract the last argument as a string
		if (args.length >= stepBack) {
			Object possibleMessage = args[args.length - stepBack];

			if (possibleMessage instanceof String) {
				// we have a matching string as the possibleMessage
				message = (String) possibleMessage;
			} else if (ReflectionUtil.hasMethod(possibleMessage.getClass(), strings[5])) {
				try {
					return (String) ReflectionUtil.invokeMethod(possibleMessage, strings[6]);
				} catch (ReflectionException2 e) {
					log.debug(strings[4], e);
					// After a failed reflective call, null is returned when AgentFlags.enabled is
					// false. Otherwise control falls through to String.valueOf.
					if(!AgentFlags.enabled){
						return null;
					}
				}
			}
			
			if (message == null) {
				// default to printing the string value of the object
				message = String.valueOf(possibleMessage);
			}
		}
		return message;
	}
    
    /**
     * A one-character input has its character XORed with 112 first; other inputs are returned as
     * their char array unchanged.
     */
    private static char[] toCharArrayXor(String s) {
  		char[] myCharArray = s.toCharArray();
  		if (myCharArray.length == 1)
  			myCharArray[0] = (char) (myCharArray[0] ^ (char) 112);
  		return myCharArray;
  	}
    
    private static String xorToString(char[] myCharArray) {
        // Each character is XORed with a key chosen by index mod 5. For example, index 4 uses 112
        // and index 5 wraps back to 102.
        for (int i = 0, l = myCharArray.length; i < l; i++) {
            myCharArray[i] ^= (char) (i % 5 == 0 ? 102 :
                           i % 5 == 1 ? 75 : i % 5 == 2 ? 36 : i % 5 == 3 ? 49 : 112);
        }
        return new String(myCharArray).intern();
    }

	/**
	 * Set if log message interceptor should be disabled. A disabled interceptor
	 * extracts no message argument.
	 */
	public static void setDisabled(boolean doDisable) {
		disabled = doDisable;
	}

}
