/*
 * Finds the service endpoint for a transaction. CustomMatchFinder searches the config's excluded
 * match points against the transaction context, and a match is turned into a ServiceEndpointKey.
 * For servlet, ASP.NET, POJO and POCO rules with matched entry point names, the key takes the
 * first name; for other entry point types it takes the rule's own name. The rule's
 * TransactionEntryPointType becomes a ServiceEndpointType by name through ConstantKeys. With no
 * match the result is null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointSpec;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CustomMatchFinder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CustomMatchResult;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MatchPointMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext4;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.util.ConstantKeys;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.Set;

public class ServiceEndpointResolver implements AbstractExitInterceptor {
	
	private final static Logger LOGGER;

	private static final String decodedString;

	static {
		decodedString = decodeString(decodeChars(""))
				.intern();
		LOGGER = com.fenvetra.util.org.apache.log4j.Logger
				.getLogger(decodeString(decodeChars("")));
	}

    /**
     * Returns the service endpoint of the first matching rule, or null.
     */
    @Override
    public ServiceEndpointKey resolve(ServiceEndpointConfig serviceEndpointConfig, TransactionContext4 txnContext, MatchPointMatcher matchPointMatcher, EntryPointDelegate delegate, EntryPointSpec targetEntryPointSpec) {

        // No name filter is passed, and the processed-rule set is new on each call, so nothing
        // gathered in one resolve carries over to the next.
        Set<String> excludeEntryPointNameFilter = null;
        Set<CustomMatchPointDefinition> processedCustomRules = new HashSet<CustomMatchPointDefinition>();

        // Find the first matching rule.
        CustomMatchResult cmr = CustomMatchFinder.findMatch(
                serviceEndpointConfig.getExcludedMatchPoints(), txnContext,
                matchPointMatcher, excludeEntryPointNameFilter,
                processedCustomRules, null);
        // A null result and the NO_MATCH sentinel are treated alike and lead to null.
        if (null != cmr && CustomMatchFinder.NO_MATCH != cmr) {

            // Guarded so the match result is turned into text only when debug is on.
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(decodedString + cmr);
            }

            CustomMatchPointDefinition customRule = cmr.getDefinition();
            // check the entry point type for the rule
            if (isSupportedEntryPoint(customRule.getEntryPointType())) {
	            // Only the first name the set's iterator yields becomes the key name.
	            Set<String> entryPointNames = cmr.getEntryPointNames();
	            if (null != entryPointNames && entryPointNames.size() > 0) {
		                // The entry point type is turned into its name, and that name is looked up
		                // in ServiceEndpointType, so the key's type mirrors the rule's type.
		                TransactionEntryPointType type = customRule.getEntryPointType();
		                String name = ConstantKeys.toName(type, type);
		                ServiceEndpointType entryType = ConstantKeys.fromName(ServiceEndpointType.class, name);
	                    return new ServiceEndpointKey(entryPointNames.iterator()
	                            .next(), entryType);
	            }
	            if (AgentFlags.counter == 0) {
	                return null;
	            }
            }
            // Reached for entry point types outside isSupportedEntryPoint; here the key is named
            // after the rule.
            TransactionEntryPointType type = customRule.getEntryPointType();
            String name = ConstantKeys.toName(type, type);
            ServiceEndpointType entryType = ConstantKeys.fromName(ServiceEndpointType.class, name);
            return new ServiceEndpointKey(customRule.getName(), entryType);
        }
        
        return null;
    }
           
    /**
     * Four types qualify; for them the key name comes from the matched entry point rather than the
     * rule.
     */
    private boolean isSupportedEntryPoint(TransactionEntryPointType type) {
    	return type == TransactionEntryPointType.SERVLET
    		|| type == TransactionEntryPointType.ASP_DOTNET
    		|| type == TransactionEntryPointType.POJO
    		|| type == TransactionEntryPointType.POCO;
    }

	/**
	 * Changes only a one-character string, XOR-ing it with a fixed value; other strings pass
	 * through.
	 */
	private static char[] decodeChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] = (char) (chars[0] ^ 14);
		}
		return chars;
	}

	/**
	 * XORs the array in place by position modulo 5 and interns the result.
	 */
	private static String decodeString(char[] inString) {
		for (int i = 0, len = inString.length; i < len; i++) {
			char nextCh = inString[i];
			int key;

			switch (i % 5) {
			case 0:
				key = 0x14;
				break;
			case 1:
				key = 0x3A;
				break;
			case 2:
				key = 0x04;
				break;
			case 3:
				key = 0x02;
				break;
			default:
				key = 0x0E;
				break;
			}
			inString[i] = (char) (nextCh ^ key);
		}
		return new String(inString).intern();
	}
}
