/*
 * Builds, once at class load, a read-only set of class-match rules and an interceptor registry of
 * method monitors. The first static initializer produces two class patterns and four registry
 * strings with a position-based XOR routine. The second block runs after it in textual order and
 * uses those values to build MATCH_POINTS and SETTINGS. The registry holds a contains monitor for
 * PojoEntryPointInterceptor and a secondary contains monitor for AkkaConsumerInterceptor, both
 * with strings[0] as their first argument. SETTINGS holds two contains rules.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule2;
import com.fenvetra.ee.agent.appagent.services.bciengine.InterceptorRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.AkkaConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.PojoEntryPointInterceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ScalaTransactionDefinitions {

    private final static String[] strings;

    static {
        // Must come before the block that builds MATCH_POINTS and SETTINGS, because static
        // initializers run in textual order and that block reads these fields.
        String[] strArray = new String[4];
        secondPattern = (String)xorCharsToString((char[])stringToXorChars(""));
        firstPattern = (String)xorCharsToString((char[])stringToXorChars(""));
        strArray[0] = (String)xorCharsToString((char[])stringToXorChars(""));
        strArray[1] = (String)xorCharsToString((char[])stringToXorChars(""));
        strArray[2] = (String)xorCharsToString((char[])stringToXorChars(""));
        strArray[3] = (String)xorCharsToString((char[])stringToXorChars(""));
        strings = strArray;
    }

    /**
     * Returns the characters unchanged; all of the transformation happens in xorCharsToString.
     */
    private static char[] stringToXorChars(String value) {
        return value.toCharArray();
    }

    /**
     * XORs each character in place with one of five key values chosen by index modulo 5, then
     * interns the result.
     */
    private static String xorCharsToString(char[] array) {
        int i = 0;
        int len = array.length;
        while (i < len) {
            char c = array[i];
            switch(i % 5) {
                case 0:
                    c ^= 't';
                    break;
                case 1:
                    c ^= '\f';
                    break;
                case 2:
                    c ^= 'Y';
                    break;
                case 3:
                    c ^= '{';
                    break;
                default:
                    c ^= 87;
            }
            array[i] = c;
            i++;
        }
        return new String(array).intern();
    }

    private static final String firstPattern;
    private static final String secondPattern;
    public static final InterceptorRegistry MATCH_POINTS;
    public static final Set<ClassMatchRule2> SETTINGS;

    static {
        MATCH_POINTS = ScalaTransactionDefinitions.createRegistry();
        SETTINGS = ScalaTransactionDefinitions.createMatchRules();
    }

    private static Set<ClassMatchRule2> createMatchRules() {
        HashSet<ClassMatchRule2> classMatches = new HashSet<ClassMatchRule2>();
        // Both rules match class names that contain a pattern, the first using firstPattern and
        // the second secondPattern.
        StringMatch packagePrefix = new StringMatch(StringMatchType.CONTAINS, firstPattern);
        classMatches.add(new ClassMatchRule2(packagePrefix));
        packagePrefix = new StringMatch(StringMatchType.CONTAINS, secondPattern);
        classMatches.add(new ClassMatchRule2(packagePrefix));
        // Wrapped as unmodifiable because SETTINGS is a public shared constant.
        return Collections.unmodifiableSet(classMatches);
    }

    private static InterceptorRegistry createRegistry() {
        // A raw Set, so the monitor element type is not checked at compile time.
        Set monitors = new HashSet();
        monitors.add(MethodMonitorFactory.createContainsMonitor(strings[0], strings[1], PojoEntryPointInterceptor.class));
        monitors.add(MethodMonitorFactory.createSecondaryContainsMonitor(strings[0], strings[2],
                        AkkaConsumerInterceptor.class));

        // strings[3] is passed to the registry along with the two monitors.
        return new InterceptorRegistry(strings[3], monitors);
    }
}
