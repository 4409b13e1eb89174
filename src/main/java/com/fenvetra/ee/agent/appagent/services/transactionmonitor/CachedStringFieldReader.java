/*
 * Wraps a target object in an exit call and reads one string field from it by reflection, keeping
 * the value for later calls. The field name and the error message come from a string table built
 * when the class loads. A failed read is logged through the logger the caller passes in and yields
 * null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInterceptor;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

public class CachedStringFieldReader
extends ExitCall {
    private final Object target;
    /**
     * Holds the last non-null field value; null means the field has not been read yet or the read
     * gave nothing.
     */
    private String cachedName;
    private static final String[] strings = new String[]{xorDecode("".toCharArray()), xorDecode("".toCharArray())};

    public CachedStringFieldReader(ExitCallInterceptor ecInterceptor, Object target) {
        super(ecInterceptor);
        this.target = target;
    }

    /**
     * Returns the cached value when there is one; otherwise it reads again, so a null target, a
     * failed read or a null field makes every call retry.
     */
    public String resolveStringField(Logger logger) {
        if (this.cachedName != null) {
            return this.cachedName;
        }
        String tmp = null;
        if (this.target != null) {
            try {
                tmp = (String)ReflectionUtil.getFieldValue(this.target, strings[1]);
            }
            catch (ReflectionException2 e) {
                logger.error(strings[0], e);
            }
        }
        // Stored even when null, which leaves the cache empty for the next call.
        this.cachedName = tmp;
        return tmp;
    }

    // Decodes an obfuscated string with a repeating five-value XOR key
    private static String xorDecode(char[] chars) {
        char k;
        int c;
        int length = chars.length;
        char[] encoded = chars;
        for (int i = 0; length > i; ++i) {
            char[] buffer = encoded;
            int index = i;
            k = buffer[index];
            // The key position is the index modulo 5, so indexes 0 and 5 both use 69 and index 4
            // uses 77.
            switch (i % 5) {
                case 0: {
                    c = 69;
                    break;
                }
                case 1: {
                    c = 41;
                    break;
                }
                case 2: {
                    c = 40;
                    break;
                }
                case 3: {
                    c = 89;
                    break;
                }
                default: {
                    c = 77;
                }
            }
            buffer[index] = (char)(k ^ c);
        }
        return new String(encoded).intern();
    }

}
