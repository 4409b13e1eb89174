/*
 * Intercepts outgoing HTTP calls on a client object reached by reflection, identifies the endpoint
 * and attaches a correlation header. createEndpoint follows a named field to a connection object
 * and reads its host, port and path fields to build an HttpIdentity, tagged with the current
 * request GUID when there is one. captureEntry follows another named field to a target and calls a
 * method taking two Strings on it, passing a fixed header name and a value built from the current
 * transaction context. All field and method names are constants set once in the static
 * initializer.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry.Id;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.AbstractHttpInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpIdentity;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

public class GlueHttpCorrelationInterceptor extends AbstractHttpInterceptor {
    /**
     * Ordinal of the matching entry in FastInterceptorClassRegistry.Id; reordering that enum
     * changes what getInterceptorId returns.
     */
    private static final int interceptorId;
    static Logger logger;

    public static final String connectionFieldName;

    public static final String targetFieldName;
    /**
     * Parameter types for the reflective call in captureEntry; they must stay two Strings to match
     * the header name and value passed there.
     */
    public static final Class[] stringParameterTypes;
    public static final String setPropertyMethodName;
    public static final String hostFieldName;
    public static final String portFieldName;
    public static final String pathFieldName;
    public static final String description;

    private static final String name;
    private static final String[] messages;

    @Override
    protected HttpIdentity createEndpoint(Object classInstanceBeingCalledOn, String methodName, String description, Object[] args) {
        try {
            Class clazz = classInstanceBeingCalledOn.getClass();
            Object connection = ReflectionUtil.getFieldValue(clazz, classInstanceBeingCalledOn, connectionFieldName);
            String path = (String) ReflectionUtil.getValue(connection, pathFieldName);
            // The port is unboxed from Integer, so a null port field throws NullPointerException,
            // which is not caught here; only ReflectionException2 is handled.
            int port = (Integer) ReflectionUtil.getValue(connection, portFieldName);
            String host = (String) ReflectionUtil.getValue(connection, hostFieldName);
            TransactionContext4 currentContext = TransactionMonitorAgentService.getInstance().getCurrentContext();

            // Example: with a current context whose request GUID is non-null, the identity carries
            // that GUID; with no context, or a null GUID, it carries an empty string.
            String uuid = null;
            if (null != currentContext) {
                uuid = currentContext.getRequestGuid();
                if (null != uuid) {
                    HttpIdentity id = new HttpIdentity(host, path, port, connection, uuid);
                    if (logger.isDebugEnabled()) {
                        logger.debug(messages[1] + id);
                    }
                    return id;
                }
            }

            return new HttpIdentity(host, path, port, connection, "");

        } catch (ReflectionException2 re2) {
            // Warns only if the failure was not logged already, then returns a placeholder
            // identity with empty host, path and connection and port 0, so interception goes on.
            if (!re2.isLogged()) {
                logger.warn(messages[0] + classInstanceBeingCalledOn, re2);
            }
            return new HttpIdentity("", "", 0, "", "");
        }
    }

    @Override
    protected void captureEntry(Object classInstanceBeingCalledOn, String methodName,
                     String description, Object[] args, Throwable throwable, Object resultOfProxiedCall,
                     TransactionContext4 currentContext, int executionTimeInMillis) {
        // Failures never escape this method: any Throwable thrown while reading the target field
        // or setting the header is logged as a warning. If the target can't be read, no header is
        // set.
        if (logger.isDebugEnabled()) {
            logger.debug(messages[2] + currentContext);
        }

        Object connection;
        try {
            connection = ReflectionUtil.getFieldValue(classInstanceBeingCalledOn.getClass(), classInstanceBeingCalledOn, targetFieldName);
        } catch (Throwable t) {
            logger.warn(messages[5] + t.getMessage(), t);
            return;
        }

        try {
            String uuid = null;
            // Without a context the value from getDisabledHeader is sent, so the header is still
            // set.
            if (null != currentContext) {
                uuid = CorrelationHelper.buildCorrelationHeader(currentContext, currentContext.getExitCall());
            } else {
                uuid = CorrelationHelper.getDisabledHeader();
            }
            // Passes messages[4] as the first argument and the built value as the second, matching
            // stringParameterTypes.
            ReflectionUtil.invokeMethod(connection, setPropertyMethodName, stringParameterTypes, new Object[]{messages[4], uuid});
            if (logger.isDebugEnabled()) {
                logger.debug(messages[3] + uuid + "");
            }
        } catch (Throwable t) {
            logger.warn(messages[5] + t.getMessage(), t);
        }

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
    protected boolean isEnabled() {
        // Always enabled; no configuration is checked.
        return true;
    }

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }


    /**
     * XORs a one-character input with 95; other inputs pass through unchanged.
     */
    private static char[] unmask(String string) {
        char[] c;
        char[] arrc = c = string.toCharArray();
        if (arrc.length == 1) {
            int n = 0;
            arrc[n] = (char) (arrc[n] ^ 95);
        }
        return arrc;
    }

    // Reverses the XOR masking of an embedded string.
    private static String decode(char[] c) {
        int n = c.length;
        char[] c2 = c;
        for (int i = 0; n > i; ++i) {
            int n2 = i;
            char[] c3 = c2;
            int n3 = n2;
            char c4 = c3[n3];
            int key;
            // The key cycles every five characters: index 5 uses 97 since 5 % 5 is 0, and index 6
            // uses 30.
            switch (i % 5) {
                case 0: {
                    key = 97;
                    break;
                }
                case 1: {
                    key = 30;
                    break;
                }
                case 2: {
                    key = 105;
                    break;
                }
                case 3: {
                    key = 37;
                    break;
                }
                default: {
                    key = 95;
                }
            }
            c3[n3] = (char) (c4 ^ key);
        }
        return new String(c2).intern();
    }

    static {
        // The six message slots match messages[0] to [5] used above; the logger is assigned after
        // the messages and the interceptor id.
        String[] stringArray = new String[6];
        hostFieldName = decode(unmask(""));
        targetFieldName = decode(unmask(""));
        description = decode(unmask(""));
        connectionFieldName = decode(unmask(""));
        pathFieldName = decode(unmask(""));
        setPropertyMethodName = decode(unmask(""));
        name = decode(unmask(""));
        portFieldName = decode(unmask(""));
        stringArray[0] = decode(unmask(""));
        stringArray[1] = decode(unmask(""));
        stringArray[2] = decode(unmask(""));
        stringArray[3] = decode(unmask(""));
        stringArray[4] = decode(unmask(""));
        stringArray[5] = decode(unmask(""));
        messages = stringArray;
        interceptorId = FastInterceptorClassRegistry.Id.GlueHTTPCorrelationInterceptor.ordinal();
        logger = Logger.getLogger(decode(unmask("")));
        stringParameterTypes = new Class[]{String.class, String.class};
    }
}
