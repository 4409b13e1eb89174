/*
 * The Logback counterpart of Log4jAppenderGuidMonitor. It implements the same hooks with type
 * index 1 and the Logback appender interceptor id. Unlike the Log4j variant, its logger name comes
 * from its own literal rather than from the name constant. All values are static constants fixed
 * at class initialization.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.util.org.apache.log4j.Logger;

public class LogbackAppenderGuidMonitor extends LogAppenderGuidMonitor {

    private static final String name = decodeString(decodeChars(""));

    private static final String description = decodeString(decodeChars(""));

    private static final String configKey = decodeString(decodeChars(""));

    private static final Logger logger = Logger.getLogger(decodeString(decodeChars("")));

    /**
     * Tells GuidFieldAccessor which appender type to read and write, where Log4j uses 0.
     */
    private static final int typeIndex = 1;

    /**
     * The enum ordinal, so it depends on the declaration order in FastInterceptorClassRegistry.Id.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.Id.LogbackAppenderInterceptor.ordinal();


    @Override
    public int getInterceptorId() {
        return interceptorId;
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
    protected String getConfigKey() {
        return configKey;
    }

    @Override
    protected int getTypeIndex() {
        return typeIndex;
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }
    /**
     * Copies the input. A single character is also XORed with 'Q' before decodeString runs.
     */
    private static char[] decodeChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 'Q';
        }
        return chars;
    }

    // XOR-decodes an obfuscated string literal
    private static String decodeString(char[] chars) {
        // Does the same work as a counting for loop. Each character is XORed with the key chosen
        // by its index modulo 5, and the interned string is returned once index reaches the
        // length.
        int length = chars.length;
        int index = 0;
        while (true) {
            final int limit = length;
            if (limit > index) {
                char current = chars[index];
                int key;
                switch (index % 5) {
                    case 0: {
                        key = 80;
                        break;
                    }
                    case 1: {
                        key = 83;
                        break;
                    }
                    case 2: {
                        key = 43;
                        break;
                    }
                    case 3: {
                        key = 60;
                        break;
                    }
                    default: {
                        key = 81;
                    }
                }
                chars[index] = (char) (current ^ key);
                index++;
                length = limit;
            } else {
                return new String(chars).intern();
            }
        }
    }

}
