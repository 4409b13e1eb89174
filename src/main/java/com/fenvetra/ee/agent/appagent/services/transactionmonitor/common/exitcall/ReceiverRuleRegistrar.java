/*
 * Turns receiver rules into bytecode interceptor bindings. The constructor binds the
 * CustomReceiverInterceptor class by name. Each rule then becomes an interceptor rule whose kind
 * follows its match type, bound to CustomReceiverInterceptor in the engine's binding registry. At
 * run time that interceptor looks the rule up again through ReceiverRuleMatcher and returns false
 * when none is found, so a rule registered here is handled only if it is also in that matcher's
 * list.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule4;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule3;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassNameMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorRule;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;

public class ReceiverRuleRegistrar {
	private static final Logger log;
    
	private AgentContext engine;

    private static final String[] strings;
    
    public ReceiverRuleRegistrar(AgentContext inst) {
        this.engine = inst;
        // Done in the constructor, so the interceptor class is bound before any rule can be
        // registered through this instance.
        InterceptorClassRegistryBoot.bindClass(CustomReceiverInterceptor.class
                .getName(), CustomReceiverInterceptor.class);

    }
    
    public void registerRules(List<ReceiverRule> rules) {
        // When set, only the first rule in the list is registered.
        boolean earlyReturn = AgentFlags.stopOnFirst;
        
        for (ReceiverRule r : rules) {
        	registerRule(r);
            if (earlyReturn) {
                break;
            }
        }
    }

    private void registerRule(ReceiverRule rule) {
        // This flag also controls the switch below. When it is false, each case leaves the labeled
        // block after one registration. When it is true, the cases fall through, so a POJO rule
        // also registers CLASS, INTERFACE and SUPERCLASS matchers, and an INTERFACE rule also
        // registers a SUPERCLASS one.
        boolean earlyReturn = AgentFlags.stopOnFirst;

        ReceiverRule.MatchType type = rule.getMatchType();
        String clsName = rule.getClassName();
        String methodName = rule.getMethodName();
    	if (log.isDebugEnabled()) {
    		log.debug(strings[0] + type + "");
    	}
        match: {
            // ANNOTATION has no case, so such a rule registers nothing here. A null match type
            // throws NullPointerException at the switch.
            switch (type) {
            case POJO: {
                // Each matcher pairs the class name with an EQUALS match on the method name, so
                // every method with that exact name is covered, overloads included.
                ClassMatchRule r = new ClassMatchRule(clsName,
                        new StringMatch(StringMatchType.EQUALS, methodName));
                // Prints to standard output for every POJO rule, whatever the log level.
                System.out.println(strings[1] + clsName + strings[2] + methodName);
                registerInterceptor(r);
                if (!earlyReturn) {
                    break match;
                }
            }
            case CLASS: {
                registerInterceptor(new ClassNameMatcher(clsName,
                        new StringMatch(StringMatchType.EQUALS, methodName)));
                if (!earlyReturn) {
                    break match;
                }
            }
            case INTERFACE: {
                registerInterceptor(new ClassMatchRule4(clsName,
                        new StringMatch(StringMatchType.EQUALS, methodName)));

                if (!earlyReturn) {
                    break match;
                }
            }
            case SUPERCLASS: {
                registerInterceptor(new ClassMatchRule3(clsName,
                        new StringMatch(StringMatchType.EQUALS, methodName)));
            }
            }
        }
    }

    private void registerInterceptor(InterceptorRule rule) {
        InterceptorBinding binding = new InterceptorBinding(rule,
                CustomReceiverInterceptor.class);
        // A failed registration is logged as a warning and not rethrown, so the remaining rules
        // are still registered.
        try {
            this.engine.getBindingRegistry().registerBinding(binding);
        } catch (Throwable t) {
            log.warn(strings[3], t);
        }
    }
    
    private static String fromXorChars(char[] cArr) {
        int len = cArr.length;
        for (int i = 0; i < len; i++) {
            // XORs each char in place with a key chosen by its index modulo 5 and interns the
            // result.
            cArr[i] = (char) (cArr[i] ^ (i % 5 == 0 ? 50 : i % 5 == 1 ? 102
                    : i % 5 == 2 ? 120 : i % 5 == 3 ? 7 : 3));
        }
        return (new String(cArr)).intern();
    }

    private static char[] toXorChars(String str) {
        char[] cArr = str.toCharArray();
        if (cArr.length == 1) {
            cArr[0] = (char) (cArr[0] ^ 3);
        }
        return cArr;
    }

    static {
        // The message strings and the logger name are set once at class load by the same two-step
        // decoding.
        strings = new String[] { 
        		fromXorChars(toXorChars("")),
        		fromXorChars(toXorChars("")),
        		fromXorChars(toXorChars("")),
        		fromXorChars(toXorChars(""))
        };

        log = Logger.getLogger(fromXorChars(toXorChars("")));
    }
}
