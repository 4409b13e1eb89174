/*
 * Intercepts a logging appender method and, on entry, overwrites the appender's pattern with the
 * GUID-bearing pattern configured for that appender's name. Subclasses choose three things: the
 * config key used to fetch an ILogAppenderConfig from the transaction monitor, the type index
 * GuidFieldAccessor uses to read the name and write the pattern, and the logger.
 * onMethodBeginTracked always returns null and the end callback is empty, so no state passes from
 * begin to end.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.controller.api.dto.ILogAppenderConfig;
import com.fenvetra.util.org.apache.log4j.Logger;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;

public abstract class LogAppenderGuidMonitor extends AbstractInterceptor {

    /**
     * Index 0 goes before the pattern and index 1 before the appender name in the info message.
     */
    private static final String[] strings = {decode(""), decode("")};

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] params, int match) {

        // The config is fetched on every intercepted call, so later changes apply from the next
        // call. A null config means nothing is configured for this key, and the call does nothing.
        ILogAppenderConfig config = TransactionMonitorAgentService.getTransactionMonitor().getLogAppenderConfig(getConfigKey());
        if (config != null) {
            String realAppenderName = GuidFieldAccessor.tryGetString(invokedObject, getTypeIndex());
            // A null name means GuidFieldAccessor could not read it, and the appender is left
            // unchanged.
            if (realAppenderName == null) {
                return null;
            }

            String guidPattern = config.getPatternForAppender(realAppenderName);
            // A null pattern leaves the appender unchanged. Otherwise every matching call logs at
            // info and writes the pattern again, even when it is already in place.
            if (guidPattern != null) {
                getLogger().info(strings[0] + guidPattern + strings[1] + realAppenderName);
                GuidFieldAccessor.trySetString(guidPattern, invokedObject, getTypeIndex());
            }
        }
        return null;
    }

    @Override
    public void onMethodEndTracked(Object invokedObject, Object state, String className, String methodName, Object[] params, Throwable thrown, Object returnValue, int match) {

    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        // Requests the intercepted method's arguments for onMethodBeginTracked.
        return true;
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    protected abstract String getConfigKey();

    protected abstract int getTypeIndex();

    protected abstract Logger getLogger();

    // XOR-decodes an obfuscated string literal
    private static String decode(String s) {
        // Each character is XORed with one of five keys chosen by its index modulo 5, and the
        // interned result is returned.
        char[] chars = s.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 72;
                    break;
                case 1:
                    key = 18;
                    break;
                case 2:
                    key = 9;
                    break;
                case 3:
                    key = 86;
                    break;
                default:
                    key = 63;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
