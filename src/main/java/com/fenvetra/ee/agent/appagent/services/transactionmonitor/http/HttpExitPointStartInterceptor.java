/*
 * HTTP variant of the exit-point interceptor that monitors the value returned by the intercepted
 * method rather than the runtime context. Its exit type, HTTP, is the one the base class checks to
 * decide whether to record a start time. It keeps its own name, description and interceptor ID,
 * which replace the base values through the overridden getters.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

public class HttpExitPointStartInterceptor extends HttpExitPointInterceptor {

	private static final String name = xorDecode("");
	private static final String description = xorDecode("");
	
	/**
	 * A different registry ordinal from the base class, returned by the getInterceptorId override.
	 */
	private static final int interceptorId = FastInterceptorClassRegistry.Id.AsyncRibbonExitPointStartInterceptor.ordinal();
	
	public HttpExitPointStartInterceptor() {
		super();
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
	public int getInterceptorId() {		
		return interceptorId;
	}
  
  /**
   * The arguments are reordered: the return value is passed as both invokedObject and
   * agentRuntimeContext, so a null return makes the base method return early without registering
   * anything.
   */
  @Override
  public void onMethodEndTracked(Object invokedObject, Object returnValueObject, String className, String methodName, Object[] methodParams, Throwable exceptionThrown, Object agentRuntimeContext, int catchLevelAndFlags) {

    // the returned object is the one that gets monitored
    super.onMethodEndTracked(returnValueObject, invokedObject, className, methodName, methodParams, exceptionThrown, returnValueObject, catchLevelAndFlags);   
  }
  
  public boolean shouldPassParamsToOnMethodBegin() {    
    return true;
  }  
  
  /**
   * Requests the return value, which onMethodEndTracked hands on as the object to monitor.
   */
  public boolean shouldPassReturnValueToOnMethodEnd() {
    return true;
  }  

	@Override
	protected TransactionExitPointType getExitPointType() {
		return TransactionExitPointType.HTTP;
	}

  /**
   * Same scheme as the base class's xorDecode, but with its own five keys, applied to a char array
   * copied from the string.
   */
  private static String xorDecode(String string) {
      char[] ca = string.toCharArray();
      for ( int i = 0, len = ca.length; i < len; i++ ) {
          ca[i] = (char)(ca[i] ^ (i % 5 == 0 ? 55 : i % 5 == 1 ? 54 : i % 5 == 2 ? 15 : i % 5 == 3 ? 63 : 9));
      }
      return new String(ca).intern();
  }
}
