/*
 * Intercepts an HTTP client call to record its endpoint and to propagate a correlation header.
 * createEndpoint parses the first call argument as a URL and builds an HttpIdentity from it,
 * returning null when there is no invoked object or no usable URL. captureEntry builds a header
 * value from the current transaction context and passes it, together with a fixed header name, to
 * a two-string method on the invoked client by reflection. Reflection failures are logged and not
 * rethrown, so the intercepted call goes on. Name, description, method name and logger are decoded
 * in the static initializer, and the id comes from the registry enum.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry.Id;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationHeaderBuilder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.AbstractHttpInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpEndpointFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpIdentity;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.net.MalformedURLException;
import java.net.URL;

public class WebMethodsHttpClientInterceptor extends AbstractHttpInterceptor {
    public static final String description;
    /**
     * Created once per interceptor instance in the constructor and shared by every captureEntry
     * call on that instance.
     */
    private final CorrelationHeaderBuilder headerBuilder;
    /**
     * Taken from the ordinal of a registry enum constant, so reordering that enum changes this id.
     */
    private static final int interceptorId;
    public static final String injectMethodName;
    public static final Logger logger;
    /**
     * Two String parameter types used to look up the header-injection method: a header name, then
     * a header value.
     */
    public static final Class[] injectParamTypes;
    private static final String[] strings;
    
    public WebMethodsHttpClientInterceptor() {
        this.headerBuilder = new CorrelationHeaderBuilder();
    }
    
    @Override
    protected HttpIdentity createEndpoint(final Object invokedObject, final String invokedClassName, final String signature, final Object[] args) {
        if (invokedObject == null) {
            return null;
        }
        // args must have at least one element, since args[0] is read without a length check.
        if (args[0] != null) {
            try {
                return HttpEndpointFactory.fromUrl(new URL(args[0].toString()));
            }
            catch (MalformedURLException e) {
                // A malformed URL is logged only at debug level, together with the offending
                // argument.
                if (WebMethodsHttpClientInterceptor.logger.isDebugEnabled()) {
                    WebMethodsHttpClientInterceptor.logger.debug(WebMethodsHttpClientInterceptor.strings[1] + args[0], e);
                }
                // When returnFlag is false the method returns at once; otherwise it falls through
                // to the info log below. Both paths return null.
                if (!AgentFlags.returnFlag) {
                    return null;
                }
            }
        }
        // Reached when the first argument is null, or when it is malformed and returnFlag is set.
        WebMethodsHttpClientInterceptor.logger.info(WebMethodsHttpClientInterceptor.strings[0]);
        return null;
    }
    
    /**
     * Uses only the invoked object and the context; throwable, returnValue,
     * transactionCorrelationId and args are ignored here.
     */
    @Override
    protected void captureEntry(final Object invokedObject, final String invokedClassName, final String signature, final Object[] args, final Throwable throwable, final Object returnValue, final TransactionContext4 context, final int transactionCorrelationId) {
        final boolean isDebugEnabled = WebMethodsHttpClientInterceptor.logger.isDebugEnabled();
        if (isDebugEnabled) {
            WebMethodsHttpClientInterceptor.logger.debug(WebMethodsHttpClientInterceptor.strings[6] + context);
        }
        try {
            final String correlationHeader = this.headerBuilder.buildHeader(context);
            // strings[4] is sent as the header name and the built correlation header as its value.
            ReflectionUtil.invoke(invokedObject, WebMethodsHttpClientInterceptor.injectMethodName, WebMethodsHttpClientInterceptor.injectParamTypes, new Object[] { WebMethodsHttpClientInterceptor.strings[4], correlationHeader });
            if (isDebugEnabled) {
                WebMethodsHttpClientInterceptor.logger.debug(WebMethodsHttpClientInterceptor.strings[3] + correlationHeader + "");
            }
        }
        catch (ReflectionException2 e) {
            // Logs the failure only if it was not logged already, then returns normally without
            // rethrowing.
            if (!e.isAlreadyLogged()) {
                WebMethodsHttpClientInterceptor.logger.error(WebMethodsHttpClientInterceptor.strings[5], e);
            }
        }
    }
    
    @Override
    protected boolean shouldCollectDetails() {
        // Always true, so details are collected for every intercepted call.
        return true;
    }
    
    @Override
    public String getName() {
        return WebMethodsHttpClientInterceptor.strings[2];
    }
    
    @Override
    public String getDescription() {
        return WebMethodsHttpClientInterceptor.description;
    }
    
    @Override
    public int getInterceptorId() {
        return WebMethodsHttpClientInterceptor.interceptorId;
    }
    
    /**
     * Pre-XORs only a one-character input with a fixed key before decodeString runs.
     */
    private static char[] prepareChars(final String s) {
        final char[] chars = s.toCharArray();
        if (chars.length == 1) {
            final int n = 0;
            chars[n] ^= '2';
        }
        return chars;
    }
    /**
     * XORs each character in place with a key that repeats every five positions, then interns the
     * result.
     */
    private static String decodeString(final char[] array) {
        for (int i = 0, nArray = array.length; i < nArray; ++i) {
            final char[] buffer = array;
            final int n = i;
            final char c = array[i];
            int n2 = 0;
            switch (i % 5) {
                case 0: {
                    n2 = 'q';
                    break;
                }
                case 1: {
                    n2 = 'h';
                    break;
                }
                case 2: {
                    n2 = '3';
                    break;
                }
                case 3: {
                    n2 = '`';
                    break;
                }
                default: {
                    n2 = '2';
                    break;
                }
            }
            buffer[n] = (char)(c ^ n2);
        }
        return new String(array).intern();
    }
    
    static {
        // strings and injectMethodName are decoded here, and logger is assigned after them.
        strings = new String[] { decodeString(prepareChars("")),    decodeString(prepareChars("")),    decodeString(prepareChars("")),    decodeString(prepareChars("")),    decodeString(prepareChars("")),    decodeString(prepareChars("")),    decodeString(prepareChars("")) };
        description = decodeString(prepareChars(""));
        interceptorId = FastInterceptorClassRegistry.Id.WebMethodsHTTPClientInterceptor.ordinal();
        injectMethodName = decodeString(prepareChars(""));
        logger = Logger.getLogger(decodeString(prepareChars("")));
        injectParamTypes = new Class[] { String.class, String.class };
    }
}
