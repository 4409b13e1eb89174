/*
 * Captures the message of an intercepted Log4j-style logging call. extractMessageArg takes the
 * first argument as the message, mapLogMethod maps the called method's name through a fixed table,
 * and extractMessage renders the target with targetToString. A class-wide disabled flag, set by
 * setDisabled, short-circuits message extraction for all instances.
 * CommonsLog4jLoggerMessageInterceptor extends this class and inherits its extractMessageArg.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.util.org.apache.log4j.Logger;

public class Log4jLoggerMessageInterceptor extends MatcherExitHook {
   
	
	private static final String description;
	private static final String name;
	private static final Logger log;
	private static boolean disabled; //initially false
	private static final int interceptorId;
	private static final String[] strings;

    static {
    	
    	description = xorToString(toCharArrayXor(""));
    	name = xorToString(toCharArrayXor(""));
    	// The table is used out of order: indices 0 and 1 serve extractMessageArg, and indices 2
    	// to 5 serve mapLogMethod.
    	strings = new String[] {
    	xorToString(toCharArrayXor("")),
    	xorToString(toCharArrayXor("")),
    	xorToString(toCharArrayXor("")),
    	xorToString(toCharArrayXor("")),
    	xorToString(toCharArrayXor("")),
    	xorToString(toCharArrayXor(""))
    	};
    	
    	log = Logger.getLogger(xorToString(toCharArrayXor("")));

    	disabled = false;
    	
    	interceptorId = FastInterceptorClassRegistry.Id.Log4jLoggerMessageInterceptor.ordinal();
    }
	
    @Override
  	protected String extractMessage(Object target, Object[] parameters /*unused*/)
  	{
    	return targetToString(target);
  	}

    @Override
    protected String mapLogMethod(Object target, String className, String logMethod, Object[] arguments, int specificInterceptorId) {
        
        // Matching ignores case. The pairs cross over: strings[3] maps to strings[4] and
        // strings[5] maps to strings[2]. Any other name maps to null.
        if (logMethod.equalsIgnoreCase(strings[3]))
            return strings[4];
        else if (logMethod.equalsIgnoreCase(strings[5]))
            return strings[2];
        else
            return null;
    }

    @Override
    protected String extractMessageArg(Object caller, String className, Object[] arguments, int specificInterceptorId) {
    	if(disabled){
    		return null;
    	}
    	
        // Index 0 is read without a length check, so callers must pass at least one argument.
        Object msg = arguments[0];//first arg is the message
        if (msg != null){
        	if(msg instanceof String){
        		return (String)msg;
        	}
        	// A toString that throws is logged and control falls through to the strings[1]
        	// default. That default is also returned for a null first argument.
        	try {
				return msg.toString();
			} catch (Throwable e) {
				log.error(strings[0], e);
			}
        }
        return strings[1];
    }

    /**
     * Set if log message interceptor should be disabled. A disabled interceptor
     * extracts no message argument.
     */
    public static void setDisabled(boolean doDisable) {
        disabled = doDisable;
    }

    public String getName() {

        return name;
    }

    public String getDescription() {

        return description;
    }

  public int getInterceptorId()
    {
  		return interceptorId;
    }
  
 
  /**
   * Only a one-character input is changed here, XORed with 66 before xorToString applies its
   * per-index keys.
   */
  private static char[] toCharArrayXor(String s) {
		char[] myCharArray = s.toCharArray();
		if (myCharArray.length == 1)
			myCharArray[0] = (char) (myCharArray[0] ^ (char) 66);
		return myCharArray;
	}
  
  private static String xorToString(char[] myCharArray) {
      // The key cycles through five values by index mod 5. For example, index 6 gives 6 % 5 = 1
      // and key 110.
      for (int i = 0, l = myCharArray.length; i < l; i++) {
          myCharArray[i] ^= (char) (i % 5 == 0 ? 99 :
                         i % 5 == 1 ? 110 : i % 5 == 2 ? 73 : i % 5 == 3 ? 58 : 66);
      }
      return new String(myCharArray).intern();
  }
}
