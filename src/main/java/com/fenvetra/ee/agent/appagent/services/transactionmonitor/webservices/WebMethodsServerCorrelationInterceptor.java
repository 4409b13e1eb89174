/*
 * Watches the start and end of an operation on the server, reads a correlation value from the
 * request passed as the call's first parameter and, when a value is found, asks the transaction
 * monitor to start a correlated transaction for it. onMethodBeginTracked returns Byte 1 only when
 * that start succeeds and null in every other case, and onMethodEndTracked ends the correlated
 * transaction for any call with a non-null target. The string table and the logger are filled by
 * static blocks, so they are ready before any method runs.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ClassNameConstants;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;

/**
 * Bytecode interceptor that correlates an incoming request to the appropriate 
 * server entry call.
 *
 */
public class WebMethodsServerCorrelationInterceptor extends AbstractInterceptor
{
	/**
	 * Taken from the ordinal of this interceptor's entry in FastInterceptorClassRegistry.Id, so
	 * reordering that enum changes the id.
	 */
	private static final int interceptorId;
	private static com.fenvetra.util.org.apache.log4j.Logger logger;
	private static final int priority = 9901;
	
	/*
	 * ---------------- Encrypted strings -----------------
	 */
	private static final String[] strings = new String[14];
	/**
	 * Static fields and blocks run in textual order, so the array already exists here and is
	 * filled by the block below.
	 */
	private static final String description = xorCharsToString(stringToXorChars(""));
	static {
		strings[0] = xorCharsToString(stringToXorChars(""));
		strings[1] = xorCharsToString(stringToXorChars(""));
		strings[2] = xorCharsToString(stringToXorChars(""));
		strings[3] = xorCharsToString(stringToXorChars(""));
		strings[4] = xorCharsToString(stringToXorChars(""));
		strings[5] = xorCharsToString(stringToXorChars(""));
		strings[6] = xorCharsToString(stringToXorChars(""));
		strings[7] = xorCharsToString(stringToXorChars(""));
		strings[8] = xorCharsToString(stringToXorChars(""));
		strings[9] = xorCharsToString(stringToXorChars(""));
		strings[10] = xorCharsToString(stringToXorChars(""));
		strings[11] = xorCharsToString(stringToXorChars(""));
		strings[12] = xorCharsToString(stringToXorChars(""));
		strings[13] = xorCharsToString(stringToXorChars(""));
	}
	
	/**
	 * Runs after the string block, so the logger name is built with the same helpers once the
	 * table is filled.
	 */
	static 
	{
		interceptorId = FastInterceptorClassRegistry.Id.WebMethodsServerCorrelationInterceptor.ordinal();
        WebMethodsServerCorrelationInterceptor.logger = com.fenvetra.util.org.apache.log4j.Logger.getLogger(xorCharsToString(stringToXorChars("")));
		
	}

    @Override
    public int getInterceptorId() {
        return WebMethodsServerCorrelationInterceptor.interceptorId;
    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    /**
     * Together with the parameter flag above, this makes the engine pass params to the begin hook
     * and call the end hook.
     */
    @Override
    public boolean shouldCallOnMethodEnd() {
        return true;
    }
    
    /**
     * Set to true when the nested-object lookup in onMethodBeginTracked throws
     * ReflectionException2.
     */
    private static boolean backendDisabled = false;
    
    /**
     * This method intercepts the beginning of any operation being invoked on the 
     * webMethods server. It reads the correlation value from the request
     * payload and, when one is found, starts the correlated transaction
     * for it. 
     */
	@Override
    public Object onMethodBeginTracked(Object invokedOn, 
    		String invokedOnClassName, 
    		String methodName, 
    		Object params[],
    		int methodId) {
    	// ECID stays null unless a lookup succeeds, and a null ECID means no transaction is
    	// started.
    	Object ECID = null;
    	String MSGID = "";
    	
		// Expects params to hold at least one element, since the request is read from index 0.
		Object requestObject = params[0];
		if(requestObject != null){
			
			// Get the correlation value 
			try{
				// Any exception from this lookup skips the message-id read and leads to the
				// fallback in the catch block.
				ECID = ReflectionUtil.lookupPropertyValue(requestObject, strings[3], ReflectionFlags.LOOKUP_FLAGS, ClassNameConstants.LOOKUP_CLASS_NAME);
				// The message id is read only for the debug line below, and a failure here is
				// caught locally so it never clears ECID.
				if (WebMethodsServerCorrelationInterceptor.logger.isDebugEnabled())
				{
              		try {
              			Object msgid = ReflectionUtil.getPropertyValue(requestObject, strings[9]);
              			if(msgid != null){
              				MSGID = msgid.toString();
              			}
              		}
              		catch (ReflectionException2 re2) {
              			if (!re2.isSuppressed())
              				WebMethodsServerCorrelationInterceptor.logger.warn(strings[5] + re2);
              		}

				}
				
			}catch(Exception ex){
				WebMethodsServerCorrelationInterceptor.logger.error(strings[4] + 
                                                                 requestObject.getClass() + 
                                                                 strings[11] + 
                                                                 MethodExecutionEnvironment.toString(invokedOn, invokedOnClassName, methodName, params) + 
                                                                 strings[12] +
                                                                 ex);
				// The fallback reads a nested object from the request and looks the correlation
				// value up on it.
				try
                {
					/*
					 * Fall back to reading the correlation value from an
					 * object nested in the request.
					 */
					Object backendObj = ReflectionUtil.getPropertyValue(requestObject, strings[2]);

					// When the nested object is null, only a debug line is written and execution
					// continues to the checks below with ECID still null.
					if (backendObj != null)
					{
                      ECID = ReflectionUtil.lookupPropertyValue(backendObj, strings[8], ReflectionFlags.LOOKUP_FLAGS, ClassNameConstants.LOOKUP_CLASS_NAME);
                      return null;
					}
					else
					{
						/*
						 * Nested object missing; log it for diagnosis.
						 */
                      WebMethodsServerCorrelationInterceptor.logger.debug(strings[0]);
					}
                }
                catch(ReflectionException2 e2)
                {
                	// A suppressed exception is not logged, but the flag is still set.
                	if (!e2.isSuppressed())
                		logger.error(strings[6] + e2);
                	backendDisabled = true;
                }
			}
	        
			if (WebMethodsServerCorrelationInterceptor.logger.isDebugEnabled())
			{
				WebMethodsServerCorrelationInterceptor.logger.debug(strings[7] + 
                                                                 ECID + 
                                                                 strings[10] + 
                                                                 MSGID);
			}
	        // The value is passed as a string, and the Byte 1 marker is returned only when the
	        // monitor reports a started transaction.
	        if(ECID != null){
	        	boolean startedTx = TransactionMonitorAgentService.getTransactionMonitor().startCorrelatedTransaction(ECID.toString());
		        if(startedTx)
		        	return Byte.valueOf((byte)1);
	        }
		}
		else
		{
			// A null request is logged at info level and no transaction is started.
			WebMethodsServerCorrelationInterceptor.logger.info(strings[1]);
		}
		return null;
    }
    
    
    @Override
    public void onMethodEndTracked(Object invokedOn, 
    		Object retValue, 
    		String invokedOnClassName, 
    		String methodName, 
    		Object params[], 
    		Throwable thrownException, 
    		Object userData,
    		int methodId)
    {
		// For a non-null target the end call is made whether or not the begin hook started a
		// transaction.
		if(invokedOn == null)
			return;
	
		TransactionMonitorAgentService.getTransactionMonitor().endCorrelatedTransaction();
		
    }
    
    public String getName()
    {
    	return strings[13];
    }

    public String getDescription()
    {
    	return WebMethodsServerCorrelationInterceptor.description;
    }

    public int getPriority()
    {
    	return WebMethodsServerCorrelationInterceptor.priority;
    }
    
    /*
     * ---------------- Encryption / decryption methods -----------------
     */
    private static char[] stringToXorChars(String s) {
  	  char[] chars = s.toCharArray();
  	  // single-character strings get an extra XOR on their first character
  	  if(chars.length == 1){
  		  chars[0] = (char)(((int)chars[0]) ^ 26);
  	  }
  	  return chars;
    }
        
    /**
     * Each char is XORed in place with a key chosen by its index modulo 5, so index 7 gives 7 % 5
     * = 2 and key 13, and the result is interned.
     */
    private static String xorCharsToString(char[] s)
    {
      for (int i = 0, ii = s.length; i < ii; i++) {
      	  char key = 0;
      	  switch(i%5){
	      	  case 0: key = 108; break;
	      	  case 1: key = 7; break;
	      	  case 2: key = 13; break;
	      	  case 3: key = 4; break;
	      	  default: key = 26;
      	  }
          s[i] ^= key;
      }
      return (new String(s)).intern();
    }
    
}
