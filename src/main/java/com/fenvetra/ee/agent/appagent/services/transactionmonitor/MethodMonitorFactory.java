/*
 * Builds interceptor bindings that link a method interceptor class to a rule choosing which
 * classes, methods and arguments to instrument, each with a data-gatherer configuration attached.
 * Both package-level entry points wrap the type and method names in CONTAINS string matches and
 * use the same default gatherer configuration built from three constant strings. They differ only
 * in the selectors passed to buildMonitor: one matches the class by the type pattern for all
 * instances, the other accepts any class and narrows by foreign methods and parameter types.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AbstractInstrumentationFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AllInstancesSelector;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AnyClassSelector;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ArgumentSelector;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BaseInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchSelector;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ForeignMethodSelector;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationRuleFactory;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatchSelector;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSelector;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ParameterTypeSelector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.InterceptorRules;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ObjectDataTransformer;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;

public class MethodMonitorFactory {
	/**
	 * The three constants are produced by decode during class initialisation, so they stay fixed
	 * and are shared by every configuration created here.
	 */
	private final static String GATHERER_TYPE = decode("");
	private final static String OBJECT_TRANSFORMER_ARGUMENT = decode("");
	private final static String OBJECT_TRANSFORMER_ID = decode("");

	// Reverses the XOR encoding applied to the embedded strings
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			// The key cycles with period five over the index, so index 7 takes the case 2 key;
			// applying the same XOR twice returns the input, so the routine is its own inverse.
			switch (index % 5) {
				case 0:
					key = 68;
					break;
				case 1:
					key = 11;
					break;
				case 2:
					key = 127;
					break;
				case 3:
					key = 71;
					break;
				default:
					key = 125;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		// Interning returns the pooled instance, so equal results are the same object.
		return new String(chars).intern();
	}

	static InterceptorBinding createContainsMonitor(String type, String method, Class<? extends AMethodInterceptor> interceptor) {		
		MethodInvocationDataGathererConfig jsonStregyConfig = createDefaultConfig();
		return buildContainsMonitor(new StringMatch(StringMatchType.CONTAINS, type), new StringMatch(StringMatchType.CONTAINS, method), interceptor, jsonStregyConfig);
	}
	
	static InterceptorBinding createSecondaryContainsMonitor(String type, String method, Class<? extends AMethodInterceptor> interceptor) {		
		return buildAlternateMonitor(new StringMatch(StringMatchType.CONTAINS, type), new StringMatch(StringMatchType.CONTAINS, method), interceptor, createDefaultConfig());
	}
	
	/**
	 * Each call builds a new config object, so bindings never share one mutable config, though
	 * every transformer uses the same constant arguments.
	 */
	private static MethodInvocationDataGathererConfig createDefaultConfig() {
		MethodInvocationDataGathererConfig jsonStregyConfig = new MethodInvocationDataGathererConfig();
		jsonStregyConfig.setGathererType(GATHERER_TYPE);
		jsonStregyConfig.setObjectDataTransformer(new ObjectDataTransformer(
				OBJECT_TRANSFORMER_ID,
				new String[] { OBJECT_TRANSFORMER_ARGUMENT }));
		return jsonStregyConfig;
	}
	
	private static InterceptorBinding buildContainsMonitor(
			StringMatch typeMatch,
			StringMatch methodMatch, 
			Class<? extends AMethodInterceptor> interceptor, 
			MethodInvocationDataGathererConfig jsonStrategyConfig) {
		// The class selector and the method selector are both built from the type match; the
		// method-name match is applied separately in buildMonitor through the interceptor rule.
		return buildMonitor(new ClassMatchSelector(typeMatch), new MethodMatchSelector(typeMatch), new AllInstancesSelector(), methodMatch, interceptor, jsonStrategyConfig);
	}
	
	private static InterceptorBinding buildAlternateMonitor(
			StringMatch typeMatch,
			StringMatch methodMatch, 
			Class<? extends AMethodInterceptor> interceptor, 
			MethodInvocationDataGathererConfig jsonStrategyConfig) {
		// Any class may be instrumented here; selection is narrowed only by the foreign-method and
		// parameter-type selectors, both driven by the type pattern.
		return buildMonitor(new AnyClassSelector(), 
				new ForeignMethodSelector(typeMatch),
				new ParameterTypeSelector(typeMatch), 
				methodMatch, 
				interceptor, 
				jsonStrategyConfig);
	}
	
	private static InterceptorBinding buildMonitor(
			AbstractInstrumentationFilter cMatchSpec,
			MethodSelector mMatchSpec,
			ArgumentSelector pMatchSpec,
			StringMatch methodMatch, 
			Class<? extends AMethodInterceptor> interceptor,
			MethodInvocationDataGathererConfig jsonStrategyConfig) {
		// The method-name match becomes the fourth component of the rule, next to the class,
		// method and argument selectors.
		BaseInterceptor miMatchSpec = InstrumentationRuleFactory.forMethodName(methodMatch);

		InterceptorRule matchSpec = new InterceptorRule(
				cMatchSpec, 
				mMatchSpec, 
				pMatchSpec, 
				miMatchSpec);
	
		// The raw Class cast lets the bounded wildcard type pass to the binding constructor.
		InterceptorBinding def = new InterceptorBinding(matchSpec, (Class) interceptor);

		InterceptorRules ir = new InterceptorRules();
		// The definition attached to the binding has no target, starts disabled and holds the
		// gatherer config passed in.
		ir.setTarget(null);
		ir.setEnabled(false);
		ir.setDataGathererConfig(jsonStrategyConfig);
		
		def.setDefinition(ir);

		return def;
	}

}
