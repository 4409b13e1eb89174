package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import org.junit.After;
import org.junit.Test;

/** A Synapse server worker's call drops the thread's transaction at its end only when it continued a correlated one. */
public class SynapseCorrelationInterceptorTest {

    /** Stand-in for a Synapse server worker that carries no message context. */
    static class ServerWorker {
    }

    private final TransactionMonitor monitor = TransactionMonitorAgentService.getTransactionMonitor();

    @After
    public void dropTransaction() {
        monitor.resetThreadState();
    }

    @Test
    public void onlyACorrelatedCallEndsTheThreadsTransaction() {
        SynapseCorrelationInterceptor interceptor = new SynapseCorrelationInterceptor();
        ServerWorker worker = new ServerWorker();
        Object[] args = new Object[0];
        monitor.prepareTransaction();

        Object state = interceptor.onMethodBeginTracked(worker, ServerWorker.class.getName(), "run", args, 0);
        assertNull(state);
        interceptor.onMethodEndTracked(worker, null, ServerWorker.class.getName(), "run", args, null, state, 0);
        assertNotNull(monitor.getCurrentContext());

        interceptor.onMethodEndTracked(worker, null, ServerWorker.class.getName(), "run", args, null, (byte) 1, 0);
        assertNull(monitor.getCurrentContext());
    }
}
