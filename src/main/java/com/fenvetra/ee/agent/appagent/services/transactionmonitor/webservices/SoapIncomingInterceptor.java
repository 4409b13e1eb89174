/*
 * Starts tracking an incoming SOAP call only when a configured data gatherer yields an object
 * whose named string property is non-empty. It also tags the result with whether that value is
 * already known to the transaction monitor as correlated. The gatherer config is looked up by the
 * id the instrumentation passes in, and the value is gathered from the invoked object and its
 * arguments. The property is then read by reflection. The log texts, the interceptor name and the
 * description are built once in the static block through decodeString.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry.Id;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.DataGatherFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.AbstractPojoEntryPoint;
import com.fenvetra.ee.agent.util.MethodResults;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

public class SoapIncomingInterceptor extends AbstractPojoEntryPoint {

    /**
     * Holds the ordinal of the registry enum constant, so it changes if constants are inserted or
     * reordered in FastInterceptorClassRegistry.Id.
     */
    private static final int interceptorId;
    private static final String name;
    private static final String description;

    private static final Logger LOGGER;
    /**
     * Holds the log prefixes and, at index 6, the property name read from the gathered object;
     * onMethodBeginTracked uses these indexes directly as the static block fills them.
     */
    private static final String[] messages;

    static {
        String arr[] = new String[7];
        name = decodeString(toCharArray2(""));
        description = decodeString(toCharArray2(""));

        arr[0] = decodeString(toCharArray2(""));
        arr[1] = decodeString(toCharArray2(""));
        arr[2] = decodeString(toCharArray2(""));
        arr[3] = decodeString(toCharArray2(""));
        arr[4] = decodeString(toCharArray2(""));
        arr[5] = decodeString(toCharArray2(""));
        arr[6] = decodeString(toCharArray2(""));
        messages = arr;
        interceptorId = FastInterceptorClassRegistry.Id.SOAPIncomingInterceptor.ordinal();
        LOGGER = Logger.getLogger(decodeString(toCharArray2("")));
    }

    /**
     * Return unique interceptor id
     */
    public int getInterceptorId() {
        return interceptorId;
    }

    /**
     * Process OnMethodBegin intercept event.
     */
    @Override
    public Object onMethodBeginTracked(Object invokedObject, String methodName, String methodSignature, Object[] params, int gathererConfigId) {
        // A null config means no gatherer is bound to this id, and the method then returns null
        // without tracking.
        MethodInvocationDataGathererConfig config = DataGathererAdapter.getConfig(gathererConfigId);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(messages[5]);
            LOGGER.debug(messages[0] + config);
        }
        if (config != null) {
            Object pojo = DataGatherFilter.gatherValue(invokedObject, methodName, methodSignature, params, null, config);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(messages[4] + pojo);
            }
            if (pojo != null) {
                // The try covers the reflective read, the String cast, the correlation lookup and
                // the superclass call; any Throwable from them is logged as a warning and yields
                // null, so the intercepted method keeps running.
                try {
                    String m = (String) ReflectionUtil.getPropertyValue(pojo, messages[6]);
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(messages[3] + m + "");
                    }
                    if (StringUtils.isEmpty(m)) {
                        return null;
                    }
                    // The gathered value is checked against the transaction monitor's correlation
                    // state, and the outcome travels with the superclass result inside the
                    // MethodResults wrapper.
                    final boolean isExitcall = TransactionMonitorAgentService.getInstance().isCorrelated(m);
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(messages[1]);
                    }
                    return MethodResults.wrap(super.onMethodBeginTracked(invokedObject, methodName, methodSignature, params, gathererConfigId), isExitcall);
                } catch (Throwable t) {
                    LOGGER.warn(messages[2], t);
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Gets textual name of interceptor.
     */
    public String getName() {
        return name;
    }

    /**
     * Gets textual description of interceptor.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Only a one-character input is XORed with 34 here; decodeString then XORs every character
     * again, so a single character ends up with two keys applied.
     */
    private static char[] toCharArray2(String msg) {
        char[] chars = msg.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 34;
        }
        return chars;
    }

    private static String decodeString(char[] chars) {
        int length = chars.length;

        // The key cycles over five positions: 101, 73, 104, 53, then the default 34 at position 4,
        // so position 5 uses 101 again. The array is changed in place, and interning the result
        // lets equal texts share one instance.
        for (int i = 0; length > i; ++i) {
            int j = 34;

            switch (i % 5) {
                case 0:
                    j = 101;
                    break;
                case 1:
                    j = 73;
                    break;
                case 2:
                    j = 104;
                    break;
                case 3:
                    j = 53;
            }

            chars[i] = (char) (chars[i] ^ j);
        }

        return (new String(chars)).intern();
    }
}
