/*
 * Registers the bytecode rules for Cassandra calls in one instrumentation session. After init
 * builds the session, instrument opens it, adds the CQL rules and then the remoting exit and error
 * rules, and commits. Each rule pairs a ClassMatchRule, which names a class and picks a method by
 * signature or by an EQUALS string match, with the interceptor class bound to it. Class and method
 * names come from the static strings table, filled once at class load through toChars and
 * decodeString.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationSession;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodSignature;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.Datastax1ExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.CqlRemotingExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointConfig;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.util.org.apache.log4j.Logger;

public class CqlInstrumenter extends CqlCorrelationHelper {

	private static final Logger logger;
	/**
	 * Null until init runs, so init has to come before instrument.
	 */
	private InstrumentationSession instrumentationBuilder;
	/**
	 * Names for the rules, read only by index. An entry may serve several rules: index 10 names
	 * the method of every outgoing-correlation rule.
	 */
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

	public CqlInstrumenter(IConfigManager configManager) {

	}

	public void init(AgentContext agentContext, SnapshotService snapshotService,
			TransactionMatchPointConfig matchPointConfig,
			ServiceEndpointConfig serviceEndpointConfig) {
		// Each call replaces the session, so instrument works on the one made by the latest init.
		instrumentationBuilder = new InstrumentationSession(logger, agentContext);
	}

	public void instrument() {
		try {
			instrumentationBuilder.begin();

			// The CQL rules go into the session before the remoting rules, all between begin and
			// commit.
			registerCqlRules();
			registerRemotingRules();
			
			instrumentationBuilder.commit();
		} catch (InstrumentationException e) {
			// An InstrumentationException from begin, any addRule or commit lands here, and the
			// steps after the failing one, commit included, do not run. The log text is the simple
			// class name followed by entry 21.
			e.log(logger,
					getClass().getSimpleName()
							+ strings[21]);
		}
	}

	/**
	 * Adds three rules: a signature rule bound to CqlRemotingExitPointInterceptor, and two
	 * exact-name rules bound to CQLErrorInterceptor on the classes at index 4 and index 1.
	 */
	private void registerRemotingRules() {
		// The signature is built from entries 2 and 0 and a one-element array holding entry 3.
		MethodSignature behaviorMatchCriteria = new MethodSignature(
				strings[2], strings[0],
				new String[] { strings[3] });
		ClassMatchRule classMatchCriteria = new ClassMatchRule(
				strings[4], behaviorMatchCriteria);
		InterceptorBinding interceptionRule = new InterceptorBinding(
				classMatchCriteria,
				CqlRemotingExitPointInterceptor.class);
		instrumentationBuilder.addRule(interceptionRule);
		
		// Same class as the exit rule above, but the method is picked by exact name.
		ClassMatchRule errorMatchCriteria = new ClassMatchRule(
				strings[4], new StringMatch(
						StringMatchType.EQUALS, strings[5]));
		InterceptorBinding errorInterceptionRule = new InterceptorBinding(
				errorMatchCriteria,
				CQLErrorInterceptor.class);
		instrumentationBuilder.addRule(errorInterceptionRule);
		
		ClassMatchRule errorMatchCriteria_2x = new ClassMatchRule(
				strings[1], new StringMatch(
						StringMatchType.EQUALS, strings[6]));
		InterceptorBinding errorInterceptionRule_2x = new InterceptorBinding(
				errorMatchCriteria_2x,
				CQLErrorInterceptor.class);
		instrumentationBuilder.addRule(errorInterceptionRule_2x);
	}

	/**
	 * Adds the Datastax 1 exit rule, then one outgoing-correlation rule per interface and suffix
	 * combination, then the incoming-correlation and continuation rules, then one message-marker
	 * rule per combination, then the response rule and the correlation and continuation rules for
	 * further classes.
	 */
	private void registerCqlRules() {
		// Read once, so both loops see the same value. When it is nonzero, each loop adds a rule
		// only for the first NAME_TRIPLE name joined with the first NAME_PAIR name.
		int flag = AgentFlags.loopFlag;
		ClassMatchRule internal1x = new ClassMatchRule(
				strings[1], new StringMatch(
						StringMatchType.EQUALS, strings[2]));
		InterceptorBinding datastax1xInterceptionRule = new InterceptorBinding(
				internal1x,
				Datastax1ExitPointInterceptor.class);
		instrumentationBuilder.addRule(datastax1xInterceptionRule);
		
		/*
		 * Outgoing correlation on every interface and suffix combination
		 */
		for (String iface : NAME_TRIPLE) {
			for (String sync : NAME_PAIR) {
				// The class name is the interface name with the suffix appended; names Foo and
				// Async give FooAsync.
				String type = iface + sync;
				
				ClassMatchRule remotingMatchCriteria = new ClassMatchRule(
						type, new StringMatch(
								StringMatchType.EQUALS, strings[10]));
				InterceptorBinding correlationRule = new InterceptorBinding(
						remotingMatchCriteria,
						CqlRemotingOutgoingCorrelationInterceptor.class);
				instrumentationBuilder.addRule(correlationRule);
				// This break leaves only the inner loop, and the same check after it ends the
				// outer loop too.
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
		ClassMatchRule internal3x = new ClassMatchRule(
				strings[8], new StringMatch(StringMatchType.EQUALS, strings[15]));
		// The incoming-correlation interceptor is bound twice in this method, both times to the
		// method at index 15, on the classes at index 8 and index 7.
		InterceptorBinding incomingCorrelationRule3x = new InterceptorBinding(
				internal3x, CqlIncomingCorrelationInterceptor.class);
		instrumentationBuilder.addRule(incomingCorrelationRule3x);
		
		ClassMatchRule responseMatchCriteria = new ClassMatchRule(
				strings[9], new StringMatch(
						StringMatchType.EQUALS, strings[11]));
		InterceptorBinding responseInterceptionRule = new InterceptorBinding(
				responseMatchCriteria,
				CqlRemotingTransactionContinuationInterceptor.class);
		instrumentationBuilder.addRule(responseInterceptionRule);
		
		/*
		 * Message markers on every interface and suffix combination
		 */
		for (String iface : NAME_TRIPLE) {
			// Walks the same combinations as the correlation loop, but binds the message-marker
			// interceptor to the method at index 16.
			for (String sync : NAME_PAIR) {
				String type = iface + sync;
				
				ClassMatchRule continuationMatchCriteria = new ClassMatchRule(
						type, new StringMatch(
								StringMatchType.EQUALS, strings[16]));
				InterceptorBinding continuationMatchRule = new InterceptorBinding(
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
		
		// The only signature-matched rule in this method. Its parameter list is SINGLE_NAME_ARRAY.
		MethodSignature methodMatchCriteria = new MethodSignature(strings[13], strings[20], SINGLE_NAME_ARRAY);
		ClassMatchRule classMatchCriteria = new ClassMatchRule(
				strings[17], methodMatchCriteria);
		InterceptorBinding interceptionRule = new InterceptorBinding(classMatchCriteria,
				CQLRemotingResponseInterceptor.class);
		instrumentationBuilder.addRule(interceptionRule);

		// The classes at index 19 and index 14 get the same outgoing-correlation binding on the
		// method at index 10 that the loop gives each combined name.
		ClassMatchRule ccMatchCriteria = new ClassMatchRule(
				strings[19], new StringMatch(
						StringMatchType.EQUALS, strings[10]));
		InterceptorBinding cQCorrelationRule = new InterceptorBinding(ccMatchCriteria,
				CqlRemotingOutgoingCorrelationInterceptor.class);
		instrumentationBuilder.addRule(cQCorrelationRule);

		ClassMatchRule qcMatchCriteria = new ClassMatchRule(
				strings[14], new StringMatch(
						StringMatchType.EQUALS, strings[10]));
		InterceptorBinding qCCorrelationRule = new InterceptorBinding(qcMatchCriteria,
				CqlRemotingOutgoingCorrelationInterceptor.class);
		instrumentationBuilder.addRule(qCCorrelationRule);
		
		ClassMatchRule ccMatchCriteria_2x = new ClassMatchRule(
				strings[7], new StringMatch(
						StringMatchType.EQUALS, strings[15]));
		InterceptorBinding cQCorrelationRule_2x = new InterceptorBinding(ccMatchCriteria_2x,
				CqlIncomingCorrelationInterceptor.class);
		instrumentationBuilder.addRule(cQCorrelationRule_2x);
		
		ClassMatchRule responseMatchCriteria_2x = new ClassMatchRule(
				strings[12], new StringMatch(
						StringMatchType.EQUALS, strings[18]));
		InterceptorBinding responseInterceptionRule_2x = new InterceptorBinding(
				responseMatchCriteria_2x,
				CqlRemotingTransactionContinuationInterceptor.class);
		instrumentationBuilder.addRule(responseInterceptionRule_2x);
	}

	/**
	 * A one-char string has that char XORed with 0x45; for any other length the array is returned
	 * unchanged.
	 */
	private static char[] toChars(String str) {
        char[] chars = str.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x45;
        }
        return chars;
    }

	/**
	 * Rewrites the array in place, XORing each char with a key chosen by its index modulo 5, and
	 * returns the interned String, so equal results share one instance. For index 7, 7 % 5 = 2
	 * selects key 63.
	 */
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
