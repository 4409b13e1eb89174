/*
 * Injects a correlation header into a JDK HttpURLConnection when the intercepted call is entered.
 * The endpoint comes straight from the connection's URL through HttpEndpointFactory.fromUrl.
 * captureEntry reads a named field through a class loaded by name, and on the value it finds calls
 * a two-String method with the header name and correlation value. Any failure is logged and
 * swallowed. The overrides accept every exit call and mark the interceptor as neither deferred nor
 * async-capable.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.net.HttpURLConnection;

public class JdkHttpCorrelationInterceptor extends AbstractHttpInterceptor {
    private static final String name;
    /**
     * Method on the field value that receives the header name and value, with the signature
     * headerMethodParamTypes.
     */
    public static final String headerMethodName;
    /**
     * Field read, through the class named by encodedStrings[4], to get the object that receives
     * the header.
     */
    public static final String connectionFieldName;
    public static final Class[] headerMethodParamTypes;
    public static final String description;
    private static final int interceptorId;
    private static final Logger log;
    private static final String[] encodedStrings;
    /**
     * Read once per instance at construction, so later changes to the logger's level do not affect
     * an interceptor that already exists.
     */
    private boolean debugEnabled = log.isDebugEnabled();
    
    @Override
    protected HttpIdentity createEndpoint(final Object thiz, final String method, final String inDesc, final Object[] args) {
        // thiz is cast directly, so this interceptor may only wrap HttpURLConnection receivers.
        // Any other receiver throws ClassCastException here.
        return HttpEndpointFactory.fromUrl(((HttpURLConnection)thiz).getURL());
    }
    
    @Override
    public int getInterceptorId() {
        return JdkHttpCorrelationInterceptor.interceptorId;
    }
    
    @Override
    public String getName() {
        return JdkHttpCorrelationInterceptor.name;
    }
    
    @Override
    public String getDescription() {
        return JdkHttpCorrelationInterceptor.description;
    }
    
    @Override
    protected void captureEntry(final Object connection, final String method, final String inDesc, final Object[] args, final Throwable thrown, final Object returnValue, final TransactionContext4 transactionContext, final int exitId) {
        if (this.debugEnabled) {
            JdkHttpCorrelationInterceptor.log.debug(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.JdkHttpCorrelationInterceptor.encodedStrings[0] + transactionContext);
        }
        Object target = connection;
        try {
            // Class.forName uses this class's loader, not the connection's. The field value
            // replaces the connection as the target of the header call. If loading or reading
            // fails, the catch logs the original connection.
            target = ReflectionUtil.getFieldValue(Class.forName(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.JdkHttpCorrelationInterceptor.encodedStrings[4]), target, com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.JdkHttpCorrelationInterceptor.connectionFieldName);
            // Without a transaction context, a default correlation header is still sent.
            final String correlationHeader = (transactionContext != null) ? CorrelationHelper.createCorrelationHeader(transactionContext, transactionContext.getExitCall()) : CorrelationHelper.createDefaultCorrelationHeader();
            ReflectionUtil.invokeMethod(target, com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.JdkHttpCorrelationInterceptor.headerMethodName, com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.JdkHttpCorrelationInterceptor.headerMethodParamTypes, new Object[] { com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.JdkHttpCorrelationInterceptor.encodedStrings[2], correlationHeader });
            if (this.debugEnabled) {
                JdkHttpCorrelationInterceptor.log.debug(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.JdkHttpCorrelationInterceptor.encodedStrings[1] + correlationHeader + "");
            }
        }
        catch (Throwable caught) {
            JdkHttpCorrelationInterceptor.log.warn(com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.JdkHttpCorrelationInterceptor.encodedStrings[3] + connection, caught);
        }
    }
    
    /**
     * Returning true means no exit call is filtered out by type.
     */
    @Override
    protected boolean acceptsExitCall(final ExitCall exitCall) {
        return true;
    }
    
    @Override
    protected boolean isDeferred() {
        return false;
    }
    
    @Override
    protected boolean isAsyncCapable() {
        return false;
    }
    
    static {
        // Five message and name slots. interceptorId is an enum ordinal, so reordering that enum
        // changes the id. The parameter types match a method taking a header name and a value.
        final String[] strings = new String[5];
        name = decodeString(prepareKey(""));
        headerMethodName = decodeString(prepareKey(""));
        connectionFieldName = decodeString(prepareKey(""));
        description = decodeString(prepareKey(""));
        strings[0] = decodeString(prepareKey(""));
        strings[1] = decodeString(prepareKey(""));
        strings[2] = decodeString(prepareKey(""));
        strings[3] = decodeString(prepareKey(""));
        strings[4] = decodeString(prepareKey(""));
        encodedStrings = strings;
        interceptorId = FastInterceptorClassRegistry.Id.JDKHTTPTransactionDecorator.ordinal();
        log = Logger.getLogger(decodeString(prepareKey("")));
        headerMethodParamTypes = new Class[] { String.class, String.class };
    }
    
    // Single-character constants get an extra XOR on their only character.
    private static char[] prepareKey(final String s) {
        final char[] charArray = s.toCharArray();
        if (charArray.length == 1) {
            charArray[0] ^= '4';
        }
        return charArray;
    }
    
    // Reverses the XOR obfuscation of a string constant.
    private static String decodeString(final char[] chars) {
        // Each char is XORed with one of five keys chosen by its index modulo 5. prepareKey's
        // fresh array is changed in place, then interned.
        for (int i = 0; i < chars.length; ++i) {
            int key;
            switch (i % 5) {
                case 0: {
                    key = 62;
                    break;
                }
                case 1: {
                    key = 71;
                    break;
                }
                case 2: {
                    key = 47;
                    break;
                }
                case 3: {
                    key = 2;
                    break;
                }
                default: {
                    key = 52;
                    break;
                }
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
