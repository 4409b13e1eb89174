/*
 * Holds one shared, replaceable list of receiver rules and returns the first rule that matches an
 * intercepted call. When the invoked object is known, the match goes by its runtime class, using
 * the rule's match type and the exact method name. Without an invoked object, it compares the
 * class and method names as plain strings. setRules swaps the list and findMatchingRule reads it
 * with no locking.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;

/**
 * Matcher for receiver rules.
 */
public class ReceiverRuleMatcher {
    private static final Logger log;
    /**
     * Null until setRules is called, and findMatchingRule returns null while it stays null. The
     * caller's list is stored as given, so later changes to it are seen here.
     */
    private static List<ReceiverRule> rules;

	private static final String[] strings;
    
    public static void setRules(List<ReceiverRule> newrules) {
        rules = newrules;
    }
    
    public static ReceiverRule findMatchingRule(MethodExecutionEnvironment env) {
        // When set, only the first rule in the list is tried, and a miss on it ends the search
        // with null.
        boolean funcRet = AgentFlags.stopOnFirst;

        if (rules == null) {
        	return null;
        }
        
        ReceiverRule rule = null;
        for (ReceiverRule r : rules) {
            // With an invoked object, its runtime class is tested, so a CLASS rule needs the exact
            // runtime class name and not a supertype name.
            if (env.getInvokedObject() != null) {
                if (matchesMethod(env.getInvokedObject().getClass(),
                        env.getMethodName(), r)) {
                	rule = r;
                    break;
                }
            } else {
            	if (log.isDebugEnabled()) {
            		log.debug(strings[1] + env.getClassName() + strings[0]
            		                  + env.getMethodName() + "");
            	}
                // Without an invoked object, only exact names are compared, and the rule's match
                // type plays no part.
                if (matchesNames(env.getClassName(), env.getMethodName(), r)) {
                	rule = r;
                    break;
                }
            }
            if (funcRet) {
                break;
            }
        }
        
        return rule;
    }
    
    public static boolean matchesMethod(Class cls, String methodName, ReceiverRule rule) {
        if (matchesType(cls, rule)) {
            if (rule.getMethodName().equals(methodName)) {
                return true;
            }
        }
        return false;
    }
    
    private static boolean matchesType(Class cls, ReceiverRule rule) {
    	// CLASS compares against Class.getName, so nested classes must be written in binary form
    	// such as Outer$Inner. The other types delegate to ReflectionUtil.
    	switch (rule.getMatchType()) {
    	case CLASS:
    		return rule.getClassName().equals(cls.getName());
    	case ANNOTATION:
    		return ReflectionUtil.hasAnnotation(cls, rule.getClassName());
    	case INTERFACE:
    		return ReflectionUtil.implementsInterface(cls, rule.getClassName());
    	case SUPERCLASS:
    		return ReflectionUtil.isSubclassOf(cls, rule.getClassName());
    	case POJO:
    		return ReflectionUtil.isAssignableTo(cls, rule.getClassName());
    	}
    	
    	// Reached for any match type without a case above.
    	return false;    	
    }
    
    private static boolean matchesNames(String clsName, String methodName, ReceiverRule rule) {
        if (rule.getClassName().equals(clsName)) {
            if (rule.getMethodName().equals(methodName)) {
                return true;
            }
        }
        return false;
    }
    
    private static String fromXorChars(char[] cArr) {
        int len = cArr.length;
        for (int i = 0; i < len; i++) {
            // XORs each char in place with a key chosen by its index modulo 5 and interns the
            // result.
            cArr[i] = (char) (cArr[i] ^ (i % 5 == 0 ? 115 : i % 5 == 1 ? 110
                    : i % 5 == 2 ? 5 : i % 5 == 3 ? 5 : 52));
        }
        return (new String(cArr)).intern();
    }

    private static char[] toXorChars(String str) {
        char[] cArr = str.toCharArray();
        if (cArr.length == 1) {
            cArr[0] = (char) (cArr[0] ^ 52);
        }
        return cArr;
    }

    static {
        strings = new String[] { 
        		fromXorChars(toXorChars("")),
        		fromXorChars(toXorChars(""))
        	 };
        
        log = Logger.getLogger(fromXorChars(toXorChars("")));
    }
}
