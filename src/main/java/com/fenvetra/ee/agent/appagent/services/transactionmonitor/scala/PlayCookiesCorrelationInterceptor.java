/*
 * Intercepts a tracked method whose arguments carry a request. It picks that argument by method
 * name, reads its cookies through the transaction monitor and attaches them, wrapped in a
 * CookieMapWrapper, to the current transaction context. All work happens in the begin hook: begin
 * returns null and the end hook does nothing. The strings used for the logger, the method marker,
 * the name and the description are each built once at class load by xorDecode.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ReflectiveRequestAccessor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

/**
 * This interceptor reads the cookies of a play request
 * and stores them into the current transaction context.
 */
public class PlayCookiesCorrelationInterceptor extends AbstractInterceptor {
    private static final Logger logger = Logger.getLogger(xorDecode(toXorChars("")));
    private static final String methodNameMarker = xorDecode(toXorChars(""));
    private static final String name = xorDecode(toXorChars(""));
    private static final String description = xorDecode(toXorChars(""));
    /**
     * Ordinal of this interceptor's entry in FastInterceptorClassRegistry.Id, returned by
     * getInterceptorId, so the value follows the enum's declaration order.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.Id.PlayCookiesCorrelationRetrieverInterceptor.ordinal();

    /**
     * Fetched once per instance at construction; both getRequestCookies and the context manager
     * are reached through it.
     */
    private final TransactionMonitor transactionMonitor = TransactionMonitorAgentService.getTransactionMonitor();

    public PlayCookiesCorrelationInterceptor() {
    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    @Override
    public Object onMethodBeginTracked(Object thisObject, String className, String methodName, Object[] params, int frameFlags) {
        // sf records AgentFlags.flag at entry, so the counter increment at the end follows the
        // flag value seen at the start even if the flag changes during the call.
        int sf = AgentFlags.flag ? 1 : 0;
        Object request = null;
        // A method named like methodNameMarker carries the request first; any other intercepted
        // method must have it at index 1, so params then needs at least two entries or an
        // ArrayIndexOutOfBoundsException escapes.
        if(methodNameMarker.equals(methodName)) {
            request = params[0];
        }
        else {
            request = params[1];
        }
        // When the accessor returns null, cookie handling is skipped entirely.
        Object requestObj = ReflectiveRequestAccessor.readRequestObject(logger, request);
        if(requestObj != null) {
            Object cookiesObj = transactionMonitor.getRequestCookies(requestObj);
            if(cookiesObj != null) {
                // Raw cast: a cookies object that is not a Map throws ClassCastException here.
                Map cookies = (Map) cookiesObj;
                //wrap the cookie map for the transaction context
                CookieMapWrapper cookieWrapper = new CookieMapWrapper(cookies);
                TransactionContext4 transactionContext = transactionMonitor.getContextManager().getCurrentContext();
                // Without a current context the wrapper is discarded and no cookies are recorded.
                if(transactionContext != null) {
                    //add the request cookies
                    transactionContext.addCookies(cookieWrapper);
                }
            }
        }
        if(sf != 0) AgentFlags.counter++;
        // Returning null leaves onMethodEndTracked nothing to use, which matches its empty body.
        return null;
    }

    @Override
    public void onMethodEndTracked(Object returnValue, Object thisObject, String className, String methodName, Object[] params, Throwable exception, Object methodBeginReturnValue, int frameFlags) {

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
     * Flips a one-char input with 64 before xorDecode runs; inputs of any other length pass
     * through as their plain char array.
     */
    private static char[] toXorChars(String v) {
        char[] chars = v.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= (char) 64;
        }
        return chars;
    }

    /**
     * Same scheme as ConstantLabel but with its own five keys: each char is XORed in place by
     * index modulo 5, so index 5 reuses the case-0 key, and the result is interned.
     */
    private static String xorDecode(char[] encoded) {
        for (int i = 0, length = encoded.length; i < length; ++i) {
            final char key;
            switch (i % 5) {
                case 0:
                    key = (char) 22;
                    break;
                case 1:
                    key = (char) 113;
                    break;
                case 2:
                    key = (char) 85;
                    break;
                case 3:
                    key = (char) 56;
                    break;
                default:
                    key = (char) 64;
                    break;
            }
            encoded[i] ^= key;
        }
        return new String(encoded).intern();
    }
}
