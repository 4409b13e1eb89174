/*
 * Registers EUMInjectedFilter on a server context object through reflection alone. injectFilter
 * first loads the filter classes into a class loader read from a field of that context. It then
 * looks up a five-argument method (String, String, String[], String[], Map) and calls it with a
 * filter name, the filter class name and the option array. If class loading fails, registration is
 * skipped.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.filter.EUMInjectedFilter;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.reflect.Method;
import java.util.Map;

public class FilterInjector {
    private static final Logger logger;
    /**
     * The registration method must match this signature exactly; new String[0].getClass() yields
     * the String[] class.
     */
    private static final Class[] injectionParamTypes = new Class[]{String.class, String.class, new String[0].getClass(), new String[0].getClass(), Map.class};
    private static final String[] filterOptions;
    private static final String[] messages;

    public FilterInjector() {
    }

    public static void injectFilter(Object serverContext) {
        try {
            // The field value is cast to ClassLoader, so a field of another type fails here and is
            // handled like a load failure.
            EUMFilterInjector.loadFilterClasses((ClassLoader) ReflectionUtil.getFieldValue(serverContext, messages[2]));
        } catch (Exception e) {
            logger.error(messages[4], e);
            return;
        }
        try {
            Method addFilterMethod = ReflectionUtil.findMethod(messages[3], serverContext, injectionParamTypes);
            // When no matching method exists, the filter is not registered and nothing is logged.
            if (addFilterMethod != null) {
                addFilterMethod.setAccessible(true);
                addFilterMethod.invoke(serverContext, new Object[]{messages[0], EUMInjectedFilter.class.getName(), filterOptions, null, null});
            }
        } catch (Exception e) {
            // This path logs only the context class name; the stack trace goes to standard error
            // through printStackTrace, not to the logger.
            logger.error(messages[1] + serverContext.getClass().getName());
            e.printStackTrace();
        }
    }

    static {
        messages = new String[]{decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
                decodeString(decodeChars("")), decodeString(decodeChars(""))};
        logger = Logger.getLogger(decodeString(decodeChars("")));
        filterOptions = new String[]{decodeString(decodeChars(""))};
    }

    private static char[] decodeChars(String yq) {
        char[] irrNameArr = yq.toCharArray();
        int len2 = irrNameArr.length;
        // Only single-char strings get this extra XOR before decodeString; longer ones pass
        // through unchanged.
        if (len2 == 1)
            irrNameArr[0] = (char)(irrNameArr[0] ^ 0x4C);
        return irrNameArr;
    }

    private static String decodeString(char[] irrNameArr) {
        int len2 = irrNameArr.length;
        // XORs each char with a key that repeats every five positions, then interns the result.
        for (int i2 = 0; i2 < len2; i2++) {
            int key;
            switch (i2 % 5) {
                case 0:
                    key = 70;
                    break;
                case 1:
                    key = 67;
                    break;
                case 2:
                    key = 56;
                    break;
                case 3:
                    key = 74;
                    break;
                default:
                    key = 76;
                    break;
            }
            irrNameArr[i2] = (char)(irrNameArr[i2] ^ key);
        }
        return new String(irrNameArr).intern();
    }
}
