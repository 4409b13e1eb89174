/*
 * Turns instance counting on and off for sets of class names by changing interceptor bindings and
 * then retransforming those classes. Each class gets one cached MonitorRule in rulesByClass,
 * pairing a ClassMatchRule2 with an InterceptorBinding that routes to InstanceCountInterceptor and
 * carries an InstanceLimit from ThresholdLookup. The AgentContext sits in a static field set by
 * the constructor, so the most recently constructed monitor's context serves every instance.
 * startMonitoring and stopMonitoring catch any exception and log it as a warning instead of
 * throwing.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.InterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.ThresholdLookup;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.InstanceLimit;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class InstanceCountMonitor {

    private static final Logger LOG;

    private static AgentContext instanceCountService;

    /**
     * Cache of rules by class name; entries are never removed, so stopMonitoring leaves them for a
     * later startMonitoring to reuse.
     */
    private ConcurrentMap<String, MonitorRule> rulesByClass;

    private static final String labels[] = {
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars("")),
        decodeString(stringToChars(""))
    };

    static {
        LOG = Logger.getLogger(decodeString(stringToChars("")));
    }

    public InstanceCountMonitor(AgentContext service) {
        rulesByClass = new ConcurrentHashMap();
        instanceCountService = service;
        // Each construction registers a new interceptor instance under the same class-name key.
        InterceptorClassRegistry.register(InstanceCountInterceptor.class.getName(), new InstanceCountInterceptor());
    }

    /**
     * Builds a rule only on the first request for a class: the class match pairs the class name
     * with a method name equal to labels[0], and the threshold comes from ThresholdLookup for that
     * class.
     */
    private MonitorRule getOrCreateRule(String className) {
        MonitorRule rule = rulesByClass.get(className);
        if (null == rule) {
            String labelMethod = labels[0];
            ClassMatchRule classMatch = new ClassMatchRule(className, new StringMatch(StringMatchType.EQUALS, labelMethod));
            ClassMatchRule2 matchRule = new ClassMatchRule2(new StringMatch(StringMatchType.EQUALS, className));
            InterceptorBinding binding = new InterceptorBinding(classMatch, InstanceCountInterceptor.class);
            Long threshold = ThresholdLookup.getThreshold(className);
            binding.addLimit(new InstanceLimit(threshold));
            rule = new MonitorRule(matchRule, binding);
            rulesByClass.put(className, rule);
        }
        return rule;
    }

    /**
     * Gathers each class's binding and match rule, then removes the match rules from the rule
     * registry, adds the bindings and retransforms the named classes, in that order.
     */
    public void startMonitoring(Set<String> classes) {
		boolean initialoptimize = AgentFlags.stopEarly;
		
        int count = classes.size();
        Set bindings = new HashSet(count);
        Set matchRules = new HashSet(count);
    	for (String className : classes) {
            MonitorRule rule = getOrCreateRule(className);
            bindings.add(rule.getBinding());
            matchRules.add(rule.getMatchRule());
            // If stopEarly was set on entry, the loop ends after the first class.
            if (initialoptimize)
				break;           
        }
        try {
            instanceCountService.getRuleRegistry().removeMatchRules(matchRules);
            instanceCountService.getBindingRegistry().addBindings(bindings);
            // Retransform receives the full set of names as an array.
            instanceCountService.retransform(classes.toArray(new String[classes.size()]));
            LOG.info(labels[4]);
            LOG.info((new StringBuilder()).append(labels[3]).append(classes).append("").toString());
        }
        catch (Exception e) {
            LOG.warn((new StringBuilder()).append(labels[2]).append(classes).append("").toString(), e);
        }
    }

    /**
     * Removes bindings for the given classes and retransforms them; a class without a cached rule
     * gets a freshly built binding with the same class and method match.
     */
    public void stopMonitoring(Set<String> classes) {
		boolean initialoptimize = AgentFlags.stopEarly;
		
        Set bindings = new HashSet(classes.size());
		for (String className : classes) {

            String labelMethod = labels[0];
            ClassMatchRule classMatch = new ClassMatchRule(className, new StringMatch(StringMatchType.EQUALS, labelMethod));
            bindings.add(rulesByClass.containsKey(className) ? rulesByClass.get(className).getBinding() : new InterceptorBinding(classMatch, InstanceCountInterceptor.class));
            // As in startMonitoring, a stopEarly value set on entry ends the loop after the first
            // class.
            if (initialoptimize)
				break;
        }
        try {
            instanceCountService.getBindingRegistry().removeBindings(bindings);
            instanceCountService.retransform(classes.toArray(new String[classes.size()]));
            LOG.info(labels[1]);
            LOG.info((new StringBuilder()).append(labels[3]).append(classes).append("").toString());
        }
        catch (Exception e) {
            LOG.warn((new StringBuilder()).append(labels[2]).append(classes).append("").toString(), e);
        }
    }
	
	private static char[] stringToChars(String label) {
		char[] key = label.toCharArray();
		if (key.length == 1) {
			key[0] ^= 41;
		}
		return key;
	}
	
	// decodes an obfuscated string constant with a repeating five-value XOR key
	private static String decodeString(char[] key) {
		for (int i2 = 0; key.length > i2; i2++) {
			int c2 = key[i2];
			switch (i2 % 5) {
				case 0:
					c2 ^= 115;
					break;

				case 1:
					c2 ^= 97;
					break;

				case 2:
					c2 ^= 20;
					break;

				case 3:
					c2 ^= 29;
					break;

				default:
					c2 ^= 41;
					break;
			}
			key[i2] = (char)c2;
		}
		String label = new String(key);
		return label.intern();
	}
	
}
