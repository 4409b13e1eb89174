/*
 * Describes a web service call by reading the service name, endpoint and operation from the
 * request object that is the first parameter of an intercepted call, all in the constructor. The
 * endpoint and operation are read by passing a list of candidate property names to
 * getFirstPropertyValue. The getters only return the stored fields, which stay null for any step
 * that failed.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

public class WebServiceCallContext implements
		CallContext {

	private String name;
	private String endpoint;
	private String operation;

	/**
	 * Logger
	 */
	public static final Logger logger = Logger.getLogger(XorCharsToString(StringToXorChars("")));

	/*
	 * ---------------- Encrypted strings -----------------
	 */
    private static final String[] strings;
    /**
     * Candidate property names for the endpoint, passed together to getFirstPropertyValue.
     */
    public static final String[] properties;
    /**
     * Candidate property names for the operation, used in the same way.
     */
    public static final String[] operationCodes;
    static {
      strings = new String[] {
    	  XorCharsToString(StringToXorChars("")),
    	  XorCharsToString(StringToXorChars("")),
    	  XorCharsToString(StringToXorChars("")),
    	  XorCharsToString(StringToXorChars("")),
    	  XorCharsToString(StringToXorChars(""))
      };
      
      properties = new String[] {
    	  XorCharsToString(StringToXorChars("")),
    	  XorCharsToString(StringToXorChars("")),
    	  XorCharsToString(StringToXorChars(""))
      };
      
      operationCodes = new String[] {
    	  XorCharsToString(StringToXorChars("")),
    	  XorCharsToString(StringToXorChars("")),
    	  XorCharsToString(StringToXorChars(""))
      };
    }
    
	/**
	 * Constructor for the Web services object that represents the request.
	 * 
	 * 1. Get the transaction name
	 * 2. Get the URL
	 * 3. Get the operation 
	 * 
	 * @param calledMEE environment of the intercepted call; its first parameter
	 * is the request object being processed by the web service. 
	 */
	public WebServiceCallContext(MethodExecutionEnvironment calledMEE) {		
		
		// One try covers every step, so a failure leaves the current and all later fields null.
		// The exception is printed and logged but not rethrown, so construction always completes.
		try
		{
			Object requestObject = calledMEE.getParamValues()[0];
			// A non-String value makes the cast throw ClassCastException, which the catch below
			// handles.
			this.name = (String)ReflectionUtil.getPropertyValue(requestObject, strings[1]);
			
			
			if(logger.isDebugEnabled()){
				logger.debug(strings[2] + this.name);
			}
			
			this.endpoint = (String)ReflectionUtil.getFirstPropertyValue(requestObject, properties);
			
			if(logger.isDebugEnabled()){
				logger.debug(strings[4] + this.endpoint);
			}
			
			this.operation = (String)ReflectionUtil.getFirstPropertyValue(requestObject, operationCodes);
			if(logger.isDebugEnabled()){
				logger.debug(strings[0] + this.operation);
			}
			
		}
		catch(Exception ex){
			ex.printStackTrace();
			logger.warn(strings[3], ex);
		}

	}
	
	public String getTransportUrl() {
		return this.endpoint;
	}

	public String getOperationName() {
		return this.operation;
	}

	public String getServiceName() {
		return this.name;
	}

	/**
	 * Always null for this context.
	 */
	public String getPropertyValue() {
		return null;
	}
    /*
     * ---------------- Encryption / decryption methods -----------------
     */
    private static char[] StringToXorChars(String s) {
  	  char[] chars = s.toCharArray();
  	  // single-character strings get an extra XOR on their first character
  	  if(chars.length == 1){
  		  chars[0] = (char)(((int)chars[0]) ^ 121);
  	  }
  	  return chars;
    }
        
      /**
       * XORs each char in place with a key picked by index modulo 5, cycling 4, 66, 44, 43, 121,
       * then interns the result.
       */
      private static String XorCharsToString(char[] s)
      {
        for (int i = 0, ii = s.length; i < ii; i++) {
        	  char key = 0;  
        	  switch(i%5){
	        	  case 0: key = 4;
	        	  break;
	        	  
	        	  case 1: key = 66;
	        	  break;
	        	  
	        	  case 2: key = 44;
	        	  break;
	        	  
	        	  case 3: key = 43;
	        	  break;
	        	  
	        	  default:
	        		  key = 121;
        	  }
          s[i] ^= key;
      }
          
      return (new String(s)).intern();
      }

}
