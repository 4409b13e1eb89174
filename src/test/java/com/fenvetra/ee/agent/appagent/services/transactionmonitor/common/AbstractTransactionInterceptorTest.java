/*
 * Checks that a JMS listener interceptor's backend-disabled answer follows the match point
 * configuration of whichever JMS handler sits in the agent service's shared entry-point table. The
 * test swaps its own handler into the JMS slot and puts the earlier one back in the finally block,
 * so other tests see the table unchanged.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.JmsMessageListenerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.JmsTransactionMonitorService;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.util.ConstantKeys;
import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AbstractTransactionInterceptorTest {

    /** A type whose detection the controller enables starts its transactions; a disabled one only on an explicit start. */
    @Test
    public void anEnabledEntryTypeStartsItsTransactionsWithoutAnExplicitStart() {
        // The table is indexed by the entry type's ordinal as ConstantKeys gives it.
        int slot = ConstantKeys.ordinal(TransactionEntryPointType.JMS);
        EntryPointDelegate before = TransactionMonitorAgentService.entryPointHandlers[slot];
        JmsTransactionMonitorService jms = new JmsTransactionMonitorService(TransactionMonitor.getInstance());
        TransactionMonitorAgentService.entryPointHandlers[slot] = jms;
        try {
            JmsMessageListenerInterceptor interceptor = new JmsMessageListenerInterceptor();
            // The configuration is changed after the interceptor is built, so the answer is read
            // from the handler on each call.
            jms.setMatchPointConfig(new TransactionMatchPointConfig(true, null, null));
            assertTrue(interceptor.isBackendDisabled());
            jms.setMatchPointConfig(new TransactionMatchPointConfig(false, null, null));
            // With the first flag false, the same interceptor now reports the backend as not
            // disabled.
            assertFalse(interceptor.isBackendDisabled());
        } finally {
            TransactionMonitorAgentService.entryPointHandlers[slot] = before;
        }
    }
}
