/*
 * Holds a process-wide list of parameter-capture rules and finds the first rule that fits an
 * intercepted call. setRules replaces the list that findRule reads, and until setRules is called,
 * findRule returns null. When an invoked object exists, findRule judges it by its runtime class
 * and the rule's match type. When there is none, it compares plain class and method names.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;

public class ExitCallRuleMatcher
{
    private static final Logger logger;
    /**
     * Shared static state, written by setRules and read by findRule with no locking. The given
     * list is stored as is.
     */
    private static List<ParamCaptureRule> rules;
    private static final String[] strings = { decode(prepare("")), decode(prepare("")) };

    static
    {
        logger = Logger.getLogger(decode(prepare("")));
    }

    public static void setRules(List<ParamCaptureRule> rules)
    {
        ExitCallRuleMatcher.rules = rules;
    }

    /**
     * Rules are checked in list order and the first match wins, so an earlier rule hides any later
     * rule that matches the same call.
     */
    public static ParamCaptureRule findRule(MethodExecutionEnvironment environment) {
        boolean stop = AgentFlags.shortCircuit;
        if (rules == null) {
            return null;
        }

        for (ParamCaptureRule rule : rules) {
            // The runtime class is used, so an instance of a subclass can satisfy an
            // INHERITS_FROM_CLASS or IMPLEMENTS_INTERFACE rule.
            if (environment.getInvokedObject() != null) {
                if (matches(environment.getInvokedObject().getClass(), environment.getMethodName(), rule)) {
                    return rule;
                }
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug(strings[1] + environment.getClassName() + strings[0] + environment.getMethodName() + "");
                }

                // Without an object, only exact equality of class name and method name counts,
                // whatever the rule's match type.
                if (matchesNames(environment.getClassName(), environment.getMethodName(), rule)) {
                    return rule;
                }
            }
            if (stop)
            {
                break;
            }
        }
        return null;
    }

    /**
     * Needs both the class test and a case-sensitive, exact match of the method name. The rule's
     * method name must be non-null, since equals is called on it.
     */
    public static boolean matches(Class type, String methodName, ParamCaptureRule rule) {
        if ((matchesClass(type, rule)) && (rule.getMethodName().equals(methodName))) {
            return true;
        }
        return false;
    }

    private static boolean matchesClass(Class type, ParamCaptureRule rule) {
        // A match type not listed here falls through to false. MATCHES_CLASS compares full class
        // names exactly, while the other types delegate to ReflectionUtil checks against the
        // rule's class name.
        switch (rule.getMatchType()) {
        case MATCHES_CLASS:
            return rule.getClassName().equals(type.getName());
        case INHERITS_FROM_CLASS:
            return ReflectionUtil.extendsClass(type, rule.getClassName());
        case IMPLEMENTS_INTERFACE:
            return ReflectionUtil.implementsInterface(type, rule.getClassName());
        case HAS_CLASS_ANNOTATION:
            return ReflectionUtil.hasAnnotation(type, rule.getClassName()); }
        return false;
    }

    private static boolean matchesNames(String className, String methodName, ParamCaptureRule rule)
    {
        // Both names are compared exactly and case-sensitively, with no inheritance or pattern
        // taken into account.
        if ((rule.getClassName().equals(className)) && (rule.getMethodName().equals(methodName))) {
            return true;
        }
        return false;
    }

    // Applies the first XOR step to a one-character constant.
    private static char[] prepare(String value)
    {
        char[] chars = value.toCharArray();
        // Only a single-character input is changed.
        if (chars.length == 1) {
            chars[0] ^= 0x4a;
        }
        return chars;
    }

    // Reverses the XOR obfuscation of a string constant.
    private static String decode(char[] chars) {
        int key = 0;
        // XORs each character with a key chosen by its position modulo 5, then interns the
        // resulting string.
        for (int i = 0; chars.length > i; i++) {
            char current = chars[i];
            switch (i % 5) {
            case 0:
                key = 100; break;
            case 1:
                key = 17; break;
            case 2:
                key = 21; break;
            case 3:
                key = 19; break;
            default:
                key = 74;
            }

            chars[i] = (char)(current ^ key);
        }
        return new String(chars).intern();
    }
}
