package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationBuilder;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BehaviorCriteria;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatchCriteria;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchCriteria;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptionRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignatureCriteria;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.Datastax1ExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.CqlRemotingExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointConfig;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.util.org.apache.log4j.Logger;

public class CqlMatchPointRegistrar extends CqlCorrelationHelper {

	private static final Logger logger;
	private InstrumentationBuilder instrumentationBuilder;
	private static final String[] strings = {
			decodeString(toChars("")),
			decodeString(toChars("")),
			decodeString(toChars("")),
			decodeString(toChars("")),
			decodeString(toChars("")),
			decodeString(toChars("")),
			decodeString(toChars("")),
			decodeString(toChars("")),
			decodeString(toChars("")),
			decodeString(toChars("")),
			decodeString(toChars("")),
			decodeString(toChars("")),
			decodeString(toChars("")),
			decodeString(toChars("")),
			decodeString(toChars("")),
			decodeString(toChars("")),
			decodeString(toChars("")),
			decodeString(toChars("")),
			decodeString(toChars("")),
			decodeString(toChars("")),
			decodeString(toChars("")),
			decodeString(toChars("")) };

	static {
		logger = Logger.getLogger(decodeString(toChars("")));
	}

	public CqlMatchPointRegistrar(IConfigManager configManager) {

	}

	public void init(AgentContext agentContext, SnapshotService snapshotService,
			TransactionMatchPointConfig matchPointConfig,
			ServiceEndpointConfig serviceEndpointConfig) {
		instrumentationBuilder = new InstrumentationBuilder(logger, agentContext);
	}

	public void registerRules() {
		try {
			instrumentationBuilder.begin();

			registerCqlRules();
			registerRemotingRules();
			
			instrumentationBuilder.commit();
		} catch (InstrumentationException e) {
			e.log(logger,
					getClass().getSimpleName()
							+ strings[21]);
		}
	}

	private void registerRemotingRules() {
		MethodSignatureCriteria behaviorMatchCriteria = new MethodSignatureCriteria(
				strings[2], strings[0],
				new String[] { strings[3] });
		ClassMatchCriteria classMatchCriteria = new ClassMatchCriteria(
				strings[4], behaviorMatchCriteria);
		InterceptionRule interceptionRule = new InterceptionRule(
				classMatchCriteria,
				CqlRemotingExitPointInterceptor.class);
		instrumentationBuilder.addRule(interceptionRule);
		
		ClassMatchCriteria errorMatchCriteria = new ClassMatchCriteria(
				strings[4], new StringMatch(
						StringMatchType.EQUALS, strings[5]));
		InterceptionRule errorInterceptionRule = new InterceptionRule(
				errorMatchCriteria,
				CQLErrorInterceptor.class);
		instrumentationBuilder.addRule(errorInterceptionRule);
		
		ClassMatchCriteria errorMatchCriteria_2x = new ClassMatchCriteria(
				strings[1], new StringMatch(
						StringMatchType.EQUALS, strings[6]));
		InterceptionRule errorInterceptionRule_2x = new InterceptionRule(
				errorMatchCriteria_2x,
				CQLErrorInterceptor.class);
		instrumentationBuilder.addRule(errorInterceptionRule_2x);
	}

	private void registerCqlRules() {
		int flag = AgentFlags.loopFlag;
		ClassMatchCriteria internal1x = new ClassMatchCriteria(
				strings[1], new StringMatch(
						StringMatchType.EQUALS, strings[2]));
		InterceptionRule datastax1xInterceptionRule = new InterceptionRule(
				internal1x,
				Datastax1ExitPointInterceptor.class);
		instrumentationBuilder.addRule(datastax1xInterceptionRule);
		
		/*
		 * Outgoing correlation on every interface and suffix combination
		 */
		for (String iface : interfaceNames) {
			for (String sync : typeSuffixes) {
				String type = iface + sync;
				
				ClassMatchCriteria remotingMatchCriteria = new ClassMatchCriteria(
						type, new StringMatch(
								StringMatchType.EQUALS, strings[10]));
				InterceptionRule correlationRule = new InterceptionRule(
						remotingMatchCriteria,
						CqlRemotingOutgoingCorrelationInterceptor.class);
				instrumentationBuilder.addRule(correlationRule);
				if (flag != 0) {
					break;
				}
			}
			if (flag != 0) {
				break;
			}
		}
		
		/*
		 * Incoming correlation
		 */
		ClassMatchCriteria internal3x = new ClassMatchCriteria(
				strings[8], new StringMatch(StringMatchType.EQUALS, strings[15]));
		InterceptionRule incomingCorrelationRule3x = new InterceptionRule(
				internal3x, CqlIncomingCorrelationInterceptor.class);
		instrumentationBuilder.addRule(incomingCorrelationRule3x);
		
		ClassMatchCriteria responseMatchCriteria = new ClassMatchCriteria(
				strings[9], new StringMatch(
						StringMatchType.EQUALS, strings[11]));
		InterceptionRule responseInterceptionRule = new InterceptionRule(
				responseMatchCriteria,
				CqlRemotingTransactionContinuationInterceptor.class);
		instrumentationBuilder.addRule(responseInterceptionRule);
		
		/*
		 * Message markers on every interface and suffix combination
		 */
		for (String iface : interfaceNames) {
			for (String sync : typeSuffixes) {
				String type = iface + sync;
				
				ClassMatchCriteria continuationMatchCriteria = new ClassMatchCriteria(
						type, new StringMatch(
								StringMatchType.EQUALS, strings[16]));
				InterceptionRule continuationMatchRule = new InterceptionRule(
						continuationMatchCriteria,
						CqlMessageMarkerInterceptor.class);
				instrumentationBuilder.addRule(continuationMatchRule);
				if (flag != 0) {
					break;
				}
			}
			if (flag != 0) {
				break;
			}
		}
		
		BehaviorCriteria behaviorMatchCriteria = new BehaviorCriteria(
				strings[13], strings[20], matchParameters);

		MethodMatchCriteria methodMatchCriteria = new MethodMatchCriteria(
				behaviorMatchCriteria);
		ClassMatchCriteria classMatchCriteria = new ClassMatchCriteria(
				strings[17], methodMatchCriteria);
		InterceptionRule interceptionRule = new InterceptionRule(classMatchCriteria,
				CQLRemotingResponseInterceptor.class);
		instrumentationBuilder.addRule(interceptionRule);

		ClassMatchCriteria ccMatchCriteria = new ClassMatchCriteria(
				strings[19], new StringMatch(
						StringMatchType.EQUALS, strings[10]));
		InterceptionRule cQCorrelationRule = new InterceptionRule(ccMatchCriteria,
				CqlRemotingOutgoingCorrelationInterceptor.class);
		instrumentationBuilder.addRule(cQCorrelationRule);

		ClassMatchCriteria qcMatchCriteria = new ClassMatchCriteria(
				strings[14], new StringMatch(
						StringMatchType.EQUALS, strings[10]));
		InterceptionRule qCCorrelationRule = new InterceptionRule(qcMatchCriteria,
				CqlRemotingOutgoingCorrelationInterceptor.class);
		instrumentationBuilder.addRule(qCCorrelationRule);
		
		ClassMatchCriteria ccMatchCriteria_2x = new ClassMatchCriteria(
				strings[7], new StringMatch(
						StringMatchType.EQUALS, strings[15]));
		InterceptionRule cQCorrelationRule_2x = new InterceptionRule(ccMatchCriteria_2x,
				CqlIncomingCorrelationInterceptor.class);
		instrumentationBuilder.addRule(cQCorrelationRule_2x);
		
		ClassMatchCriteria responseMatchCriteria_2x = new ClassMatchCriteria(
				strings[12], new StringMatch(
						StringMatchType.EQUALS, strings[18]));
		InterceptionRule responseInterceptionRule_2x = new InterceptionRule(
				responseMatchCriteria_2x,
				CqlRemotingTransactionContinuationInterceptor.class);
		instrumentationBuilder.addRule(responseInterceptionRule_2x);
	}

	private static char[] toChars(String str) {
        char[] chars = str.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x45;
        }
        return chars;
    }

	private static String decodeString(char[] arr) {
        for (int i = 0, j = arr.length; j > i; ++i) {
            int key = 69;
            switch (i % 5) {
                case 0:
                    key = 9;
                    break;

                case 1:
                    key = 72;
                    break;

                case 2:
                    key = 63;
                    break;

                case 3:
                    key = 90;
                    break;

                case 4:
                    key = 69;
                    break;
            }
            arr[i] = (char)(arr[i] ^ key);
            j = arr.length;
        }
        return new String(arr).intern();
    }
}
