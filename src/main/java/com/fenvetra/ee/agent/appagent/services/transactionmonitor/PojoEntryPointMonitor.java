/*
 * Supplies the POJO variant of business transaction discovery by filling in the hooks of
 * BaseTransactionDiscovery. Both its transaction type and its entry point type are POJO. It offers
 * no match point matcher, and matchesEntryPoint always says no. Its matchCustom names the
 * transaction from a pending name held by the transaction monitor, or else from the invoked
 * method. Discovery is on only while the global transaction monitor reports POJO detection as
 * enabled.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BaseTransactionDiscovery;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CustomMatchResult;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MatchPointMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MethodInvocationContext;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Collections;
import java.util.Set;

public class PojoEntryPointMonitor extends BaseTransactionDiscovery {
    private static final Logger logger;

    static {
        // Decode the obfuscated logger name with a five-value rolling XOR mask
        char[] chars = "".toCharArray();
        int length = chars.length;
        for (int i = 0; (length = length) > i; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 47;
                    break;
                case 1:
                    mask = 63;
                    break;
                case 2:
                    mask = 119;
                    break;
                case 3:
                    mask = 67;
                    break;
                default:
                    mask = 105;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        // intern gives the logger name one shared instance.
        logger = Logger.getLogger(new String(chars).intern());
    }

    public PojoEntryPointMonitor(TransactionMonitor transactionServices) {
        super(transactionServices);
    }

    @Override
    protected BusinessTransactionType getTransactionType() {
        return BusinessTransactionType.POJO;
    }

    @Override
    protected TransactionEntryPointType getEntryPointType() {
        return TransactionEntryPointType.POJO;
    }

    @Override
    protected MatchPointMatcher getMatchPointMatcher() {
        // No matcher for this type.
        return null;
    }

    @Override
    protected boolean matchesEntryPoint(TransactionContext4 transactionContext) {
        // Always false.
        return false;
    }

    @Override
    protected CustomMatchResult matchCustom(TransactionContext4 transactionContext, int startLineNumber, TransactionMonitor transactionServices, EntryContext entryContext) {
        // Read once up front; the counter update at the end depends on this value, not on the
        // flag's state when the method returns.
        int enabledFlag = AgentFlags.enabledFlag;
        CustomMatchResult matchResult = new CustomMatchResult(Clock.now());
        String pendingName = transactionServices.takePendingBTName();
        // The resolver runs only when no pending name was taken; the cast throws
        // ClassCastException if the context is not a MethodInvocationContext. Either way the
        // result is a one-name set.
        Set transactionNames = Collections.singleton(pendingName != null ? pendingName : ReflectiveNameResolver.resolveServiceName((MethodInvocationContext) transactionContext, logger));
        matchResult.setNames(transactionNames);
        // A new POJO definition is built on every call.
        matchResult.setDefinition(TransactionMonitorConfigurer.buildPojoDefinition());
        if (enabledFlag != 0) {
            // Adds one to the shared counter when the flag was nonzero, for example from 4 to 5.
            int count = AgentFlags.counter;
            count++;
            AgentFlags.counter = count;
        }
        return matchResult;
    }

    @Override
    protected boolean isDiscoveryEnabled(EntryContext entryContext) {
        // Checked against the global monitor on each call, so a change to POJO detection takes
        // effect without rebuilding this object.
        return TransactionMonitorAgentService.getTransactionMonitor().isPojoDetectionEnabled();
    }
}
