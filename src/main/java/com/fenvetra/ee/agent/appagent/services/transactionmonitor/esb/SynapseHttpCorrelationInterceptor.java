package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry.Id;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.AbstractHttpInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpEndpointFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpIdentity;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.ReflectiveObjectAccessor;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.net.URI;
import java.util.Map;
import java.util.TreeMap;

/**
 * <p>
 * <code>
 * SynapseHttpCorrelationInterceptor
 * </code>
 * <p>
 * This interceptor puts a correlation header into the parameter map of HTTP requests sent out by Synapse.
 *
 * @deprecated
 */
@Deprecated
public class SynapseHttpCorrelationInterceptor extends AbstractHttpInterceptor {

    private static final int interceptorId = FastInterceptorClassRegistry.Id.SynapseHttpCorrelationInterceptor.ordinal();
    private static final String name;
    private static final String description;

    private static final Logger log = Logger.getLogger(decode(toChars("")));

    private static final String mapFieldName;
    private final Object[] lookupArgs = new Object[]{mapFieldName};

    private static final String[] strings = new String[]{
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars(""))
    };

    /** The argument of a request's header lookup: the name that the correlation header is put under. */
    static final Object[] CORRELATION_HEADER_ARGS = new Object[]{strings[2]};

    static {
        name = decode(toChars(""));
        description = decode(toChars(""));
        mapFieldName = decode(toChars(""));

    }

    /**
     * Returns the interceptor id of this interceptor.
     *
     * @return the interceptor id of this interceptor
     */
    public int getInterceptorId() {
        return interceptorId;
    }

    /**
     * Returns the name of this interceptor
     *
     * @return the name of this interceptor
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the description of this interceptor
     *
     * @return the description of this interceptor
     */
    public String getDescription() {
        return description;
    }

    @Override
    protected void captureEntry(Object thiz, String className, String method, Object[] args, Throwable throwable, Object result, TransactionContext4 context, int txId) {

        String corr = context != null ? CorrelationHelper.buildCorrelationHeader(context, context.getExitCall()) : CorrelationHelper.getDisabledHeader();

        if (log.isDebugEnabled()) {
            log.debug(strings[1] + corr);
        }

        try {
            // The request configuration is the only argument, or else the second one;
            // its parameter map is looked up reflectively
            Object config = null;
            
            if (args != null) {
                if (args.length == 1) {
                    config = args[0];
                } else if (args.length > 1) config = args[1];
            }
            
            if (config == null) {
                log.debug(strings[4]);
                return;
            }

            Object inner = ReflectionUtil.invokeMethod(config, strings[0], ReflectionFlags.DEFAULT, lookupArgs);

            Map params;

            if (inner == null) {
                params = new TreeMap(String.CASE_INSENSITIVE_ORDER);
                ReflectiveObjectAccessor.setReflectedField(config, mapFieldName, params);
            } else {
                params = (Map) inner;
            }

            // Put the correlation header into the parameter map
            params.put(strings[2], corr);

        } catch (ReflectionException e) {
            log.warn(strings[3], e);
        }
    }

    @Override
    protected HttpIdentity createEndpoint(Object thiz, String className, String method, Object[] arguments) {
        HttpIdentity retVal = null;
        Object result = arguments[0];


        try {
            if (result != null) {
                String uri = (String) ReflectionUtil.invoke(result, strings[6]);
                retVal = HttpEndpointFactory.fromUri(new URI(uri));
            }
        } catch (Throwable t) {
            // Something didn't quite go as we thought it would. Handle it gracefully
            log.warn(strings[5], t);
        }

        return retVal;
    }

    static Logger getLogger() {
        return log;
    }

    private static char[] toChars(String value) {
        char[] chars = value.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x3d;
        }
        return chars;
    }

    // Reverses the XOR masking of the string constants of this class.
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 91;
                    break;
                case 1:
                    key = 102;
                    break;
                case 2:
                    key = 19;
                    break;
                case 3:
                    key = 104;
                    break;
                default:
                    key = 61;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
