package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/**
 * An asynchronous HTTP call started in a transaction is kept with the transaction under the object that the
 * starting method returned (the call's future); a call started outside a transaction, or with no state, is not.
 */
public class HttpExitPointStartInterceptorTest {

    private final TransactionMonitor monitor = TransactionMonitorAgentService.getTransactionMonitor();

    @After
    public void dropTransaction() {
        monitor.resetThreadState();
    }

    @Test
    public void asyncCallIsKeptWithItsTransactionUnderTheReturnedObject() {
        HttpExitPointStartInterceptor interceptor = new HttpExitPointStartInterceptor();
        Object client = new Object();
        Object future = new Object();
        interceptor.onMethodEndTracked(client, future, "Client", "executeAsync", new Object[0], null, future, 0);
        assertNull(monitor.getCurrentContext());

        monitor.prepareTransaction();
        TransactionContext4 transaction = monitor.getCurrentContext();
        interceptor.onMethodEndTracked(client, null, "Client", "executeAsync", new Object[0], null, null, 0);
        interceptor.onMethodEndTracked(client, future, "Client", "executeAsync", new Object[0], null, future, 0);
        assertEquals(1, transaction.getAsyncExits().size());
        assertSame(future, transaction.getAsyncExits().get(0).getMonitoredObject());
    }
}
