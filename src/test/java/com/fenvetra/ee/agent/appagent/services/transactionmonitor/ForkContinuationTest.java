package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import org.junit.Test;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

public class ForkContinuationTest {

    @Test
    public void forkedObjectKeepsItsForkingTransactionAndAnObjectNothingForkedContinuesNothing() {
        TransactionMonitor hub = TransactionMonitorAgentService.getTransactionMonitor();
        hub.applyCorrelationHeader("ctrlguid=1*appId=2");
        try {
            Object forked = new Object();
            ContinuationInfo first = new ContinuationInfo("ctrlguid=1*appId=2*exitguid=1", null, null);
            assertNull(hub.registerContinuation(forked, first));
            assertNotNull(first.getParentTransaction());
            assertSame(hub.getSession(), first.getParentTransaction());
            assertSame(first, hub.getForkTraceContext(forked));
            assertSame(first, hub.registerContinuation(forked, new ContinuationInfo("ctrlguid=1*appId=2*exitguid=2", null, null)));

            assertNull(new ContinuingForkInterceptor().onMethodBeginTracked(new Object(), "example.Task", "run", new Object[0], 0));
        } finally {
            hub.resetThreadState();
        }
    }
}
