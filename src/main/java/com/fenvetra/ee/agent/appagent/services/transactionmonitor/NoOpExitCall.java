/*
 * Handles custom exit points in the exit-call framework. On each exit call it works out a display
 * name from the exit point's data gatherer configs, stores it on the CustomExitPoint and passes it
 * to the superclass's recordExitCall. The protected overrides supply the identifying properties,
 * extra properties and display name that the base class works with. Each override casts the
 * ExitCall to CustomExitPoint, so only such exit points may be passed in. A single instance is
 * created at class load behind a private constructor and handed out by getInstance.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.DataGatherFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AbstractExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallResult;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.DisplayNameBuilder;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Exit call handler for custom exit points. Runtime values and old-fashioned cache keys are not
 * supported and yield null.
 */
public class NoOpExitCall extends AbstractExitCallInterceptor {

    /**
     * Indexed messages and keys: 0 is the trace message for unsupported calls, 1 is the key for
     * the exit point identifier, 2 to 4 are the parts of the debug message for a failed gather,
     * and 5 is the warning when recording fails.
     */
    private final static String[] strings;

    static {
        // Static initializers run in textual order, so these strings are ready before the logger
        // block and the singleton below are created.
        String[] strArray = new String[6];
        fallbackValue = (String)xorCharsToString((char[])stringToXorChars(""));
        customNameKey = (String)xorCharsToString((char[])stringToXorChars(""));
        alternateKey = (String)xorCharsToString((char[])stringToXorChars(""));
        strArray[0] = (String)xorCharsToString((char[])stringToXorChars(""));
        strArray[1] = (String)xorCharsToString((char[])stringToXorChars(""));
        strArray[2] = (String)xorCharsToString((char[])stringToXorChars(""));
        strArray[3] = (String)xorCharsToString((char[])stringToXorChars(""));
        strArray[4] = (String)xorCharsToString((char[])stringToXorChars(""));
        strArray[5] = (String)xorCharsToString((char[])stringToXorChars(""));
        strings = strArray;
    }

    /**
     * Only a one-character value is XORed with 0x46 before the position-based XOR in
     * xorCharsToString; longer values pass through unchanged.
     */
    private static char[] stringToXorChars(String value) {
        char[] array = value.toCharArray();
        if (array.length == 1) {
            array[0] = (char)(array[0] ^ 0x46);
        }
        return array;
    }

    /**
     * Overwrites the array in place, XORing each character with one of five key characters chosen
     * by index modulo 5, then interns the string so that equal results share one instance.
     */
    private static String xorCharsToString(char[] array) {
        int i = 0;
        int len = array.length;
        while (i < len) {
            char c = array[i];
            switch(i % 5) {
                case 0:
                    c ^= 'H';
                    break;
                case 1:
                    c ^= '$';
                    break;
                case 2:
                    c ^= 'A';
                    break;
                case 3:
                    c ^= 'v';
                    break;
                default:
                    c ^= 'F';
            }
            array[i] = c;
            i++;
        }
        return new String(array).intern();
    }

    /**
     * Stored for an identifier whose gather returns null or throws, so that identifier still gets
     * an entry under its config name.
     */
    private static final String fallbackValue;
    /**
     * Property key under which the definition's name is stored when the name serves as the
     * identifier.
     */
    public static final String customNameKey;
    public static final String alternateKey;
    private static final Logger logger;

    static {
        logger = Logger.getLogger((String)xorCharsToString((char[])stringToXorChars("")));
    }

    private static ExitCallResult instance = new NoOpExitCall();

    private NoOpExitCall() {
    }

    public static ExitCallResult getInstance() {
        return instance;
    }

    @Override
    public String getRuntimeValue(ExitCallKey key, ExitCall exitCall, Object invocationTarget) {
        if (logger.isTraceEnabled()) {
            logger.trace(strings[0]);
        }
        return null;

    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.CUSTOM;
    }

    @Override
    protected Map<String, String> generateExtraProperties(Object invokedObject, String className, String method, Object[] params, Throwable throwable, Object returnObj, ExitCall exitCall) throws Exception {
        Map<String, String> properties = new HashMap<String, String>();
        // The exit point's identifier is the only extra property, stored under strings[1].
        properties.put(strings[1], ((CustomExitPoint)exitCall).getIdentifier());
        return properties;
    }

    @Override
    protected Map<String, String> generateIdentifyingProperties(Object invokedObject, String className,
                                                                String method, Object[] params,
                                                                Throwable throwable, Object returnObj,
                                                                ExitCall exitCall) throws Exception {

        int flag = AgentFlags.loopGuard;
        CustomExitPoint customExitPoint = (CustomExitPoint)exitCall;

        // LinkedHashMap keeps the entries in the order of the configs, with the custom name entry,
        // if one is added, placed last.
        Map<String, String> properties = new LinkedHashMap<String, String>();
        String value;
        // A null identifier array skips straight to the name fallback below.
        if (customExitPoint.getDefinition().getExitPointIdentifiers() != null) {
            for (MethodInvocationDataGathererConfig config : customExitPoint.getDefinition().getExitPointIdentifiers()) {
                value = null;
                // The exception is kept only so it can be attached to the debug message; a failing
                // gather is handled the same way as a null result.
                Exception gatherError = null;
                try {
                    value = DataGatherFilter.gatherString(invokedObject, className, method, params, returnObj, config);
                } catch (Exception e) {
                    gatherError = e;
                }
                if (value == null) {
                    if (logger.isDebugEnabled()) {
                        StringBuilder stringBuilder = new StringBuilder(strings[4]);
                        stringBuilder.append(strings[3]);
                        stringBuilder.append(strings[2]);
                        stringBuilder.append(config);
                        logger.debug(stringBuilder.toString(), gatherError);
                    }
                    value = fallbackValue;
                }
                // Values go through StringUtils.truncate with a limit of 50 and are stored only if
                // the result is non-null; a repeated config name overwrites the earlier entry.
                if ((value = StringUtils.truncate(value, 50)) != null) {
                    properties.put(config.getName(), value);
                }
                if (flag != 0) break;
            }
        }

        // The definition's name becomes an identifier when the definition asks for it or when no
        // config produced a property. For example, an exit point with no identifier configs ends
        // up with just this entry. With a null name the map is returned as built, possibly empty.
        if ((customExitPoint.getDefinition().isUseCustomExitNameAsIdentifier() || properties.isEmpty())) {
            if (customExitPoint.getDefinition().getName() != null) {
                properties.put(customNameKey, StringUtils.replaceInvalidChars(customExitPoint.getDefinition().getName(), '_'));
                customExitPoint.setFlag(true);
            }
        }

        return properties;
    }

    @Override
    protected String generateDisplayName(Object invokedObject, String className, String method,
                                         Object[] params, Throwable throwable, Object returnObj,
                                         ExitCall exitCall, Map<String, String> identifierProperties,
                                         Map<String, String> exitProperties) {

        // Delegates to DisplayNameBuilder with the identifying properties and the exit point; the
        // extra properties are not used.
        return DisplayNameBuilder.build(identifierProperties, (CustomExitPoint)exitCall);
    }

    @Override
    public String[] createRuntimeValueArray() {
        if (logger.isTraceEnabled()) {
            logger.trace(strings[0]);
        }
        return null;
    }

    @Override
    public String getOldFashionedCacheKey(ExitCall exitCall, Object object) {
        if (logger.isTraceEnabled()) {
            logger.trace(strings[0]);
        }
        return null;

    }

    @Override
    public void onExitCall(Object invokedObject, String className, String method, Object[] params,
                           Throwable throwable, Object returnObj, ExecutionContext context,
                           ExitCall exitCall) {

        try {
            // The resolved name is set on the exit point before recording, so it is already in
            // place when recordExitCall runs.
            String actualName = resolveDisplayName(invokedObject, className, method, params, throwable, returnObj,
                    exitCall);
            ((CustomExitPoint)exitCall).setSourceName(actualName);
            super.recordExitCall(invokedObject, className, method, params, throwable, returnObj, exitCall, actualName);
        } catch (Exception e) {
            logger.warn(strings[5], e);
        }
    }

    /**
     * Unlike generateIdentifyingProperties, this does not catch gather exceptions (onExitCall
     * does) and does not truncate values.
     */
    protected String resolveDisplayName(Object invokedObject, String className, String method, Object[] params,
                                      Throwable throwable, Object returnObj, ExitCall exitCall) throws Exception {

        int flag = AgentFlags.loopGuard;
        CustomExitPoint exitPoint = (CustomExitPoint)exitCall;
        MethodInvocationDataGathererConfig[] dataGathererConfigArray = exitPoint.getDefinition().getExitPointIdentifiers();
        if (dataGathererConfigArray != null && dataGathererConfigArray.length > 0) {
            // With exactly one identifier, a non-empty gathered value is returned as it is.
            if (dataGathererConfigArray.length == 1) {
                String value = DataGatherFilter.gatherString(invokedObject, className, method, params, returnObj, dataGathererConfigArray[0]);
                if (StringUtils.isNotEmpty(value)) {
                    return value;
                }
                if (flag == 0) {
                    return exitPoint.getDefinition().getName();
                }
            }
            StringBuilder value = new StringBuilder();
            // Non-empty gathered values are appended in config order with no separator and empty
            // ones are skipped; for example, "db", "" and "orders" give "dborders".
            for (MethodInvocationDataGathererConfig dataGathererConfig : dataGathererConfigArray) {
                String valueToAppend = DataGatherFilter.gatherString(invokedObject, className, method, params, returnObj, dataGathererConfig);
                if (StringUtils.isNotEmpty(valueToAppend)) {
                    value.append(valueToAppend);
                }
                if (flag != 0) break;
            }
            if (value.length() > 0) {
                return value.toString();
            }
        }
        // Falls back to the definition's name when there are no identifiers or nothing non-empty
        // was gathered; that name may itself be null.
        return exitPoint.getDefinition().getName();
    }
}
