/*
 * Reads a correlation id on the server side after the intercepted method has finished, and stores
 * it for the transaction monitor. Nothing happens at method begin. The end hook starts from the
 * first parameter and walks by reflection through a field, then a nested field, then a method call
 * that takes one int. That call yields an object whose byte-array field becomes the id, which is
 * handed to the shared CorrelationContextHolder singleton. Exceptions on that path are caught and
 * logged as warnings rather than propagated.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.util.reflect.ReflectionFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Interceptor to pick up the correlation Id on the IIOP server side
 * of WebLogic.
 */
public class IiopServerCorrelationInterceptor extends AbstractInterceptor
{
	/**
	 * Position of this interceptor in the registry's id enum, reported by getInterceptorId.
	 */
	private static final int interceptorId =
		FastInterceptorClassRegistry.Id.WLSIIOPServerCorrelationInterceptor.ordinal();
	private static final String name =
			decodeString(decodeChars(""));
	private static final String description =
			decodeString(decodeChars(""));
	/**
	 * Log prefixes and reflective member names, read by fixed index in onMethodEndTracked, so
	 * reordering entries changes which field or method is looked up.
	 */
	private static final String[] strings = {
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars(""))
	};
    private static Logger log = Logger.getLogger(decodeString(decodeChars("")));
    /**
     * One-element int argument array reused for every reflective call in the end hook and shared
     * across threads, so it must not be modified.
     */
    private static final Object[] reflectArgs = new Object[]{777};
    
	@Override
	public int getInterceptorId()
	{
		return interceptorId;
	}

	@Override
	public boolean shouldPassParamsToOnMethodBegin()
	{
		return true;
	}

	/**
	 * Must stay true: all the work of this interceptor happens in onMethodEndTracked.
	 */
	@Override
	public boolean shouldCallOnMethodEnd()
	{
		return true;
	}

	@Override
	public Object onMethodBeginTracked(Object targetObject,
			String className,
			String methodName,
			Object[] params,
			int invocId)
	{
		// The end hook needs no state from begin, so null is returned.
		return null;
	}

	@Override
	public void onMethodEndTracked(Object objectReturned,
			Object targetObject,
			String className,
			String methodName,
			Object[] params,
			Throwable thrownException,
			Object state,
			int invocId)
	{
	    int instrumentationActive = AgentFlags.entryCount;
		boolean debugActive = log.isDebugEnabled();
		boolean tracbeActive = log.isTraceEnabled();

		try
		{
			// The first argument is taken as the server request; a missing argument or any
			// reflective failure below ends in the catch block.
			Object serverRequestObj = params[0];
			String classNameTemp = null;
			if (tracbeActive) {
			    classNameTemp = serverRequestObj.getClass().getName();
			    log.debug(strings[4]+serverRequestObj+"" + 
			            strings[3]+classNameTemp);
			}

			// Each step feeds the next: the request, one of its fields, then a nested field of
			// that.
			Object pduObj = ReflectionUtil.getField(serverRequestObj, strings[9]);
			if (tracbeActive) log.debug(strings[10]+pduObj);
			
			Object heartbeatObj = ReflectionUtil.getNestedField(pduObj, strings[7]);
			if (tracbeActive) {
			    log.debug(strings[11]+heartbeatObj);
			}
			
			// Calls a one-int method with the shared argument array; a null result means no
			// correlation data, and nothing is stored.
			Object correlationObj = ReflectionUtil.invokeMethod(heartbeatObj, strings[12], 
			        ReflectionFlags.INT_PARAM_TYPES, reflectArgs);
			if (tracbeActive) {
			    log.debug(strings[1]+correlationObj);
			}
			
			if (correlationObj != null)
			{
				// The byte array is turned into text with the platform default charset.
				byte[] correlationArray = (byte[]) ReflectionUtil.getField(correlationObj, strings[2]);
				String correlationId = new String(correlationArray);
				if (debugActive) {
				    log.debug(strings[0]+""+correlationId);
				}
				if (correlationId != null)
				{
					if (debugActive) {
						log.debug(strings[8]+""+correlationId+"");
					}
					// Stores the id in the process-wide holder, where later server-side code can
					// read it.
					CorrelationContextHolder.getInstance().setCorrelationId(correlationId);
				}
			}
			if (correlationObj == null || instrumentationActive != 0) {
			    if (debugActive) {
			        log.debug(strings[6]);
			    }
			}
		} catch (Exception ex) {
			// Logs the failure with the intercepted target, class, method and parameters and does
			// not rethrow, so the application call still completes.
			log.warn(strings[5]+"" +
			        MethodExecutionEnvironment.toString(targetObject, className, methodName, params), ex);
		}
		if (AgentFlags.exitCallCount != 0) {
		    instrumentationActive++;
		    AgentFlags.entryCount = instrumentationActive;
		}
	}

	public String getName()
	{
		return name;
	}

	public String getDescription()
	{
		return description;
	}

private static char[] decodeChars(String s) {
	char[] chars = s.toCharArray();
	// A one-character input is first XORed with its own extra key, before the per-position pass in
	// decodeString.
	if (chars.length== 1) chars[0]=(char)(chars[0]^116);
	return chars;
}
/**
 * XORs each character with a key that cycles every five positions by index, then interns the
 * result so that equal constants share one instance.
 */
private static String decodeString(char[] chars) {
	int len;
	for (int i=0, a=((len=chars.length)>i?90:0); 
		 len>i; 
		 chars[i] = (char)(chars[i++]^a),a=i%5<2? i%5<1? 90 :86 :i%5<3? 123 :i%5<4? 93 : 116
	);
	return new String(chars).intern();
}
}
