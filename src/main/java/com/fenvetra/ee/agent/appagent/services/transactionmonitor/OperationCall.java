/*
 * Intercepts an outgoing HTTP call and uses the intercepted arguments in two ways. createEndpoint
 * reads the host, port, HTTPS flag and an action value by reflection to build the HttpIdentity of
 * the call. captureEntry builds a correlation header from the transaction context and writes it
 * into the outgoing request. Both paths rely on the same parameter layout: params[0] supplies the
 * object a header is built from, params[1] is the connection, and params[2] is an array whose
 * first element is the headers object. Reflection failures are logged unless the exception is
 * silent and are never rethrown.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationHeaderBuilder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.AbstractHttpInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpIdentity;
import com.fenvetra.ee.agent.util.reflect.ReflectionFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

public class OperationCall extends AbstractHttpInterceptor {

	private static Logger logger = Logger.getLogger(decode(toChars("")));
        /**
         * The ordinal of this interceptor's registry entry, returned by getInterceptorId().
         */
        private static final int interceptorId = FastInterceptorClassRegistry.Id.JRubyNetHttpExitInterceptor.ordinal();
        private static final String name = decode(toChars(""));
        private static final String description = decode(toChars(""));
        /**
         * The single int argument, 1, passed to the header-building method in sendCorrelation; it
         * is shared by all calls.
         */
        private static final Object[] hookArgs = new Object[]{1};
	private final CorrelationHeaderBuilder correlationBuilder = new CorrelationHeaderBuilder();
	private static final String[] strings = {decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")) };

	@Override
	protected HttpIdentity createEndpoint(Object instrumentedInstance,
			String arg1, String arg2, Object[] params) {

		try {
			Object connection=params[1];
			// Null when params carry no header array; the action then falls back to the empty
			// literal.
			Object httpHeaders=getHookArgument(params);
			
			String host=ReflectiveFieldReader.getStringField(connection, strings[15]);
			// 80 is the default passed to the field reader for the port.
			int port=ReflectiveFieldReader.getIntField(connection, strings[11], 80);
			if(logger.isDebugEnabled()){
				logger.debug(strings[10]+host+""+port);
			}
			String action=(httpHeaders!=null)?ReflectiveFieldReader.getStringField(httpHeaders, strings[12]):"";
			
			boolean isHttps=ReflectiveFieldReader.getBooleanField(connection,strings[8]);
			// The boolean field picks between the two protocol strings: index 14 when HTTPS is
			// set, index 13 otherwise.
			String protocol = isHttps?strings[14]:strings[13];
			
			HttpIdentity identity = new HttpIdentity(protocol, host, port, action,"");
			return identity;
		} catch (ReflectionException e) {
			if(!e.isSilent()){
				logger.error(strings[9],e);
			}
			
		}
		return null;
	}


	@Override
	protected void captureEntry(Object instrumentedInstance, String arg1,
			String arg2, Object[] params, Throwable throwable,
			Object returnValue, TransactionContext4 transactionContext,
			int outgoingCallExitPointId) {
		// The header is built from the transaction context and written into the request through
		// the same params that reached the interceptor.
		String correlationHeader=correlationBuilder.build(transactionContext);
		injectHeader(correlationHeader, params);
		
	}
	
	private static Object getHookArgument(Object[] params){
		Object httpHeaders=null;
		// Needs at least three params and an array in params[2]; the headers are that array's
		// first element. For example, params[2] = new Object[]{h} gives h, and an empty array
		// gives null. A null params[2] throws NullPointerException at getClass().
		if(params.length>=3 && params[2].getClass().isArray()){
			Object[] hookArguments=(Object[]) params[2];
			if(hookArguments.length>=1){
				httpHeaders=hookArguments[0];
			}
		}
		return httpHeaders;
	}
	
	/**
	 * Public entry for writing a correlation header. Reflection errors are logged unless silent
	 * and are swallowed, so the caller never sees them.
	 */
	public static void injectHeader(String correlationHeader,Object[] params){
		try {
			sendCorrelation(correlationHeader, params);
		} catch (ReflectionException e) {
			if(!e.isSilent()){
				logger.error(strings[16],e);
			}
		}
	}
	
	private static void sendCorrelation(String correlationHeader, Object[] params) throws ReflectionException{
		
		// Without a headers object there is nothing to attach to, so nothing is sent.
		Object httpHeaders=getHookArgument(params);
		
		if(httpHeaders!=null){
			// A field read from params[0] gets a method call with the int argument 1, which yields
			// the header object. An attribute read from the headers gives the object that will
			// receive it.
			Object header=ReflectionUtil.invokeMethod(ReflectionUtil.getFieldValue(params[0], strings[7]),strings[6],ReflectionFlags.INT_PARAM,hookArgs);
			Object method=ReflectiveFieldReader.getAttributeValue(httpHeaders,strings[1]);
			if(logger.isDebugEnabled()){
				logger.debug(strings[0]+correlationHeader+strings[2]+method);
			}
			
			// Both objects must exist. The header first receives the correlation string, then is
			// passed with the key in strings[3] to a two-argument call on the target.
			if(header!=null && method!=null){
				ReflectionUtil.invokeMethod(header, strings[5],ReflectionFlags.STRING_PARAM,new Object[]{correlationHeader});
				ReflectionUtil.invokeMethod(method, strings[4],ReflectionFlags.STRING_AND_OBJECT,new Object[]{strings[3],header});
			}
		}
	}

	@Override
	public boolean shouldPassParamsToOnMethodBegin() {
		return true;
	}
        
        @Override
        public int getInterceptorId() {
            return interceptorId;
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
    public boolean isSupported() {
        return true;
    }
    
        private static char[] toChars(String s) {
        // A single-character input gets an extra XOR with 58 before decode runs.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 58);
        }
        return chars;
    }
    
    private static String decode(char[] chars) {
        for (int i = 0, x = chars.length; i < x; i++) {
            // Key by position modulo 5: 13, 10, 9, 37 and 58, then repeating, so position 6 uses
            // 10. The result is interned.
            chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? 13 : i % 5 == 1 ? 10 : i % 5 == 2 ? 9 : i % 5 == 3 ? 37 : 58));
        }
        return new String(chars).intern();
    }

}
