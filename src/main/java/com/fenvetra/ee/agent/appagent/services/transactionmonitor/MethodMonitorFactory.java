package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AlternateMethodMatchSpec;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchSpec;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.DefaultClassMatchSpec;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.DefaultParameterMatchSpec;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationDefinition;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatchSpec;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodInvocationMatchSpec;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatchSpec;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ParameterMatchSpec;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.StringClassMatchSpec;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.StringMethodMatchSpec;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.StringParameterMatchSpec;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.InterceptorRules;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.PrimaryMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.SecondaryMethodInterceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ObjectDataTransformer;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;

public class MethodMonitorFactory {
	private final static String GATHERER_TYPE = decode("");
	private final static String OBJECT_TRANSFORMER_ARGUMENT = decode("");
	private final static String OBJECT_TRANSFORMER_ID = decode("");

	// Reverses the XOR encoding applied to the embedded strings
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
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
		return new String(chars).intern();
	}

	static InstrumentationDefinition createContainsMonitor(String type, String method, Class<? extends PrimaryMethodInterceptor> interceptor) {		
		MethodInvocationDataGathererConfig jsonStregyConfig = createDefaultConfig();
		return buildContainsMonitor(new StringMatch(StringMatchType.CONTAINS, type), new StringMatch(StringMatchType.CONTAINS, method), interceptor, jsonStregyConfig);
	}
	
	static InstrumentationDefinition createSecondaryContainsMonitor(String type, String method, Class<? extends SecondaryMethodInterceptor> interceptor) {		
		return buildAlternateMonitor(new StringMatch(StringMatchType.CONTAINS, type), new StringMatch(StringMatchType.CONTAINS, method), interceptor, createDefaultConfig());
	}
	
	private static MethodInvocationDataGathererConfig createDefaultConfig() {
		MethodInvocationDataGathererConfig jsonStregyConfig = new MethodInvocationDataGathererConfig();
		jsonStregyConfig.setGathererType(GATHERER_TYPE);
		jsonStregyConfig.setObjectDataTransformer(new ObjectDataTransformer(
				OBJECT_TRANSFORMER_ID,
				new String[] { OBJECT_TRANSFORMER_ARGUMENT }));
		return jsonStregyConfig;
	}
	
	private static InstrumentationDefinition buildContainsMonitor(
			StringMatch typeMatch,
			StringMatch methodMatch, 
			Class<? extends AMethodInterceptor> interceptor, 
			MethodInvocationDataGathererConfig jsonStrategyConfig) {
		return buildMonitor(new StringClassMatchSpec(typeMatch), new StringMethodMatchSpec(typeMatch), new DefaultParameterMatchSpec(), methodMatch, interceptor, jsonStrategyConfig);
	}
	
	private static InstrumentationDefinition buildAlternateMonitor(
			StringMatch typeMatch,
			StringMatch methodMatch, 
			Class<? extends AMethodInterceptor> interceptor, 
			MethodInvocationDataGathererConfig jsonStrategyConfig) {
		return buildMonitor(new DefaultClassMatchSpec(), 
				new AlternateMethodMatchSpec(typeMatch),
				new StringParameterMatchSpec(typeMatch), 
				methodMatch, 
				interceptor, 
				jsonStrategyConfig);
	}
	
	private static InstrumentationDefinition buildMonitor(
			ClassMatchSpec cMatchSpec,
			MethodMatchSpec mMatchSpec,
			ParameterMatchSpec pMatchSpec,
			StringMatch methodMatch, 
			Class<? extends AMethodInterceptor> interceptor,
			MethodInvocationDataGathererConfig jsonStrategyConfig) {
		MethodInvocationMatchSpec miMatchSpec = new MethodInvocationMatchSpec(methodMatch);

		MatchSpec matchSpec = new MatchSpec(
				cMatchSpec, 
				mMatchSpec, 
				pMatchSpec, 
				miMatchSpec);
	
		InstrumentationDefinition def = new InstrumentationDefinition(matchSpec, (Class) interceptor);

		InterceptorRules ir = new InterceptorRules();
		ir.setTarget(null);
		ir.setEnabled(false);
		ir.setDataGathererConfig(jsonStrategyConfig);
		
		def.setInterceptorRules(ir);

		return def;
	}

}
