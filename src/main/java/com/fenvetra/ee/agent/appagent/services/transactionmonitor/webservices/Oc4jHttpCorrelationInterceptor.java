/*
 * Adds a correlation header to an outgoing HTTP connection and reports the connection's URL as the
 * call's endpoint. The base AbstractHttpInterceptor calls createEndpoint, which uses a
 * URLConnection getter resolved once at class load to build an HttpIdentity. It also calls
 * captureEntry, which reflectively invokes a two-String method on the connection with a header
 * name and the correlation value. If the getter lookup failed, urlGetter stays null and no
 * endpoint is produced. The static initializer sets up the string table, the id and the logger
 * before the reflective lookups, so that lookup failures can be logged.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.AbstractHttpInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpEndpointFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpIdentity;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;

public class Oc4jHttpCorrelationInterceptor extends AbstractHttpInterceptor {

    /**
     * Ordinal of this interceptor's entry in FastInterceptorClassRegistry.Id, handed out by
     * getInterceptorId.
     */
    private static final int interceptorId;
    private static final Logger logger;

    private static final String targetMethodName;
    /**
     * Two String parameter types, matching the name/value pair passed in captureEntry.
     */
    private static final Class[] parameterTypes;
    /**
     * Public no-argument URLConnection method looked up by name at class load; null when the
     * lookup failed.
     */
    private static final Method urlGetter;
    private static final Field urlField;


    @Override
    protected void captureEntry(Object invokedObject, String className, String methodName, Object[] parameterValues, Throwable throwable, Object returnValue, TransactionContext4 immutableTransactionContext, int userData)
    {
        // With a context, the header is built from its current exit call; without one, a default
        // header is used, so injection is attempted either way.
        String correlationId = immutableTransactionContext != null ? CorrelationHelper.createCorrelationHeader(immutableTransactionContext, immutableTransactionContext.getExitCall()) : CorrelationHelper.createDefaultCorrelationHeader();
        try
        {
            // The first argument is the header name from the table, and the second is the computed
            // value.
            ReflectionUtil.invokeMethod(invokedObject, targetMethodName, parameterTypes, new String[] {strings[2], correlationId});
            if (logger.isDebugEnabled())
            {
                logger.debug(strings[1]);
            }
        } catch (ReflectionException2 e)
        {
            // Non-ignorable failures are logged with the target object appended, and the
            // intercepted call is not interrupted.
            if (!e.isIgnorable())
            {
                logger.error(strings[0] + invokedObject, e);
            }
        }


    }

    @Override
    protected HttpIdentity createEndpoint(Object invokedObject, String className, String methodName, Object[] parameterValues)
    {
        return getUrlInfo(invokedObject);
    }

    @Override
    public String getName()
    {
        return interceptorName;
    }

    @Override
    public String getDescription()
    {
        return description;
    }


    private HttpIdentity getUrlInfo(Object invokedObject)
    {
        // Without a resolved getter no endpoint can be built, so the base class receives null.
        if (urlGetter == null)
        {
            return null;
        }

        final URL url;
        try
        {
            // A wrong target type, a non-URL result or a failed invocation lands in the catch
            // below and yields null.
            url = (URL) urlGetter.invoke(invokedObject);
            if (logger.isDebugEnabled())
            {
                // The message is built only when debug logging is on, so no strings are
                // concatenated otherwise.
                logger.debug(strings[5] + url + strings[4] + strings[6] + strings[7]);
            }

            if (url == null)
            {
                return null;
            }

            // HttpEndpointFactory turns the URL into the identity returned to the base class.
            return HttpEndpointFactory.fromUrl(url);

        } catch (Exception e)
        {
            logger.error(strings[3], e);
            return null;

        }
    }

    @Override
    public int getInterceptorId()
    {
        return interceptorId;
    }

    // Applies the single-character mask before XOR decoding.
    private static char[] unmask(String s) {
        // Only a one-character input is changed before decode applies its position-0 key; longer
        // inputs pass through unaltered.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x5f;
        }
        return chars;
    }

    // XOR-decodes an obfuscated string constant.
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; ++i) {
            char c = chars[i];
            // Each character is XORed with one of five keys chosen by position modulo 5, so
            // positions 0, 5 and 10 share a key.
            switch (i % 5) {
                case 0: {
                    c = (char) (c ^ 0x25);
                    break;
                }
                case 1: {
                    c = (char) (c ^ 0x66);
                    break;
                }
                case 2: {
                    c = (char) (c ^ 0x1B);
                    break;
                }
                case 3: {
                    c = (char) (c ^ 0x29);
                    break;
                }
                default: {
                    c = (char) (c ^ 0x5F);
                }
            }
            chars[i] = c;
        }
        // Interning makes equal results share one String instance.
        return new String(chars).intern();
    }

    public static final String description;
    private static final String interceptorName;

    private static final String[] strings;

    static {
        String[] decoded = new String[8];
        // The method name, the description and the interceptor name are set before the table
        // entries.
        targetMethodName = decode(unmask(""));
        description = decode(unmask(""));
        interceptorName = decode(unmask(""));
        decoded[0] = decode(unmask(""));
        decoded[1] = decode(unmask(""));
        decoded[2] = decode(unmask(""));
        decoded[3] = decode(unmask(""));
        decoded[4] = decode(unmask(""));
        decoded[5] = decode(unmask(""));
        decoded[6] = decode(unmask(""));
        decoded[7] = decode(unmask(""));
        strings = decoded;
        interceptorId = FastInterceptorClassRegistry.Id.Oc4JHTTPCorrelationInterceptor.ordinal();
        // The logger is named after interceptorName, which is already set. It is created before
        // the lookups below so that their failures can be logged.
        logger = Logger.getLogger(interceptorName);

        parameterTypes = new Class[]{String.class, String.class};

        Method method = null;
        String getterName = decode(unmask(""));
        try {
            // getMethod finds only public methods, here one with no parameters. On failure the
            // error is logged and null is kept.
            method = URLConnection.class.getMethod(getterName);
        } catch (NoSuchMethodException e) {
            logger.error(decode(unmask("")), e);
        }
        urlGetter = method;

        Field field = null;
        String fieldName = decode(unmask(""));
        try {
            field = URLConnection.class.getDeclaredField(fieldName);
            field.setAccessible(true);
        } catch (Exception ex) {
            logger.error(decode(unmask("")), ex);
        }
        urlField = field;
    }
}
