/*
 * Intercepts the start of a tracked call and copies an operation name onto the current transaction
 * context. The name is read by reflection from the call's first argument. onMethodBeginTracked
 * fetches the context, asks extractName for the name and logs it at debug level. Nothing is
 * tracked, so the end callback is switched off and does nothing. The text constants are built once
 * in the static initializer through toXorChars and xorDecode.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Records the SOAP operation name of the call on the current transaction context.
 */
public class JavaToSoapCallInterceptor extends AbstractInterceptor {
    private static final String name;

    private static final java.lang.String description;

    private static final Logger logger;
    private static final int interceptorId;

    /**
     * Does nothing when no transaction context is current. Reading params[0] needs at least one
     * argument, and the arguments arrive only because shouldPassParamsToOnMethodBegin returns
     * true. Returning null hands no tracking object to the end callback.
     */
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] params, int interceptorStorageId) {
        TransactionContext4 context4 = TransactionMonitorAgentService.getTransactionMonitor().getCurrentTransactionContext();
        if (context4 != null) {
            String operationName = extractName(params[0]);
            context4.setOperationName(operationName);
            if (logger.isDebugEnabled()) {
                logger.debug(strings[0] + operationName);
            }
        }

        return null;
    }

    /**
     * Calls two no-argument methods by reflection, the second on the first one's result, and
     * returns the second result's text. A null first result gives an empty string. A reflection
     * failure also gives an empty string and is logged at warn level unless the exception is
     * marked suppressed.
     */
    String extractName(Object invocation) {
        try {
            Object operationDesc = ReflectionUtil.invokeMethod(invocation, strings[3]);

            if (operationDesc == null) {
                return "";
            }

            Object result = ReflectionUtil.invokeMethod(operationDesc, strings[2]);
            return result.toString();
        } catch (ReflectionException2 ex) {
            if (!ex.isSuppressed()) {
                logger.warn(strings[1], ex);
            }
        }

        return "";
    }

    public void onMethodEndTracked(Object invokedObject, Object returnValue, String className, String methodName, Object[] params, Throwable thrownException, Object tracked, int interceptorStorageId) {
        // nothing
    }

    public int getInterceptorId() {
        return interceptorId;
    }

    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }


    /**
     * With no end callback, the null returned at the start of the call is never passed on.
     */
    public boolean shouldCallOnMethodEnd() {
        return false;
    }

    public boolean shouldPassReturnValueToOnMethodEnd() {
        return false;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }


    /**
     * XORs a one-character string with 0x65 before xorDecode applies its own key, so such a
     * character is XORed twice; longer strings pass through unchanged.
     */
    private static char[] toXorChars(String _str_) {
        char _chars_[] = _str_.toCharArray();
        if (_chars_.length == 1) {
            _chars_[0] ^= 0x65;
        }
        return _chars_;
    }

    /**
     * XORs each character in place with a key picked by its index modulo 5 from 55, 21, 50, 51,
     * 101, so index 7 (7 % 5 = 2) uses 50. The result is interned, so equal decoded texts share
     * one instance.
     */
    private static String xorDecode(char _chars_[]) {
        int i = 0, len = 0;
        for (len = _chars_.length, i = 0; i < len; ++i) {
            _chars_[i] = (char) (_chars_[i] ^ (i % 5 == 0 ? 55 : (i % 5 == 1 ? 21 : (i % 5 == 2 ? 50 : (i % 5 == 3 ? 51 : 101)))));
        }
        return new java.lang.String(_chars_).intern();
    }

    static {
        description = xorDecode(toXorChars(""));
        name = xorDecode(toXorChars(""));
        strings = new String[]{
                /* 0 */ xorDecode(toXorChars("")),
                /* 1 */ xorDecode(toXorChars("")),
                /* 2 */ xorDecode(toXorChars("")),
                /* 3 */ xorDecode(toXorChars(""))};
        logger = Logger.getLogger(xorDecode(toXorChars("")));
        // The id is the ordinal of this interceptor's entry in the registry enum, so reordering
        // that enum changes the value.
        interceptorId = FastInterceptorClassRegistry.Id.GlueJavaToSOAPCallInterceptor.ordinal();
    }

    private static final String[] strings;
}
