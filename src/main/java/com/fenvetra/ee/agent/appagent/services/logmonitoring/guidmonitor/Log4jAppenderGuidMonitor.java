/*
 * Binds the shared appender-GUID logic of LogAppenderGuidMonitor to the Log4j appender
 * interceptor. It supplies the interceptor id from the fast interceptor registry, a name, a
 * description, a config key and a logger, and gives GuidFieldAccessor type index 0. All values are
 * static constants fixed at class initialization.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.util.org.apache.log4j.Logger;

public class Log4jAppenderGuidMonitor extends LogAppenderGuidMonitor {

    private static final String description = decode("");

    private static final String configKey = decode("");

    private static final String name = decode("");

    /**
     * Passed to GuidFieldAccessor both to read the appender name and to write the pattern. The
     * Logback subclass uses 1.
     */
    private static final int typeIndex = 0;

    /**
     * The logger is named by the same constant that getName returns.
     */
    private static final Logger logger = Logger.getLogger(name);

    /**
     * The value is the enum constant's ordinal, so reordering the constants of
     * FastInterceptorClassRegistry.Id changes this id.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.Id.Log4jAppenderInterceptor.ordinal();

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

    // XOR-decodes an obfuscated string literal
    private static String decode(String s) {
        // Each character is XORed with a key chosen by its index modulo 5, and the interned result
        // is returned.
        char[] chars = s.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 72;
                    break;
                case 1:
                    key = 43;
                    break;
                case 2:
                    key = 102;
                    break;
                case 3:
                    key = 21;
                    break;
                default:
                    key = 60;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
