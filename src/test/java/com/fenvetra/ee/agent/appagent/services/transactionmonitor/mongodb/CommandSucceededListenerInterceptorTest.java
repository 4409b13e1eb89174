/*
 * Checks that the success interceptor's begin hook takes the MongoDB exit call off the
 * transaction's execution context and returns it as its state, and that its end hook leaves no
 * pending exit call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import org.junit.After;
import org.junit.Test;

/** A MongoDB command's success event ends the exit call that its start event left on the transaction. */
public class CommandSucceededListenerInterceptorTest {

    /** Stand-in for the driver's command-succeeded event. */
    static class CommandSucceededEvent {
    }

    private final TransactionMonitor monitor = TransactionMonitorAgentService.getTransactionMonitor();

    @After
    public void dropTransaction() {
        // Resetting the thread state after each test keeps the prepared transaction from leaking
        // into the next test on the same thread.
        monitor.resetThreadState();
    }

    @Test
    public void theSuccessEventEndsTheStartedCall() {
        CommandSucceededListenerInterceptor interceptor = new CommandSucceededListenerInterceptor();
        CommandSucceededEvent event = new CommandSucceededEvent();
        Object[] params = {event};
        monitor.prepareTransaction();
        TransactionContext4 transaction = monitor.getCurrentContext();
        MongoDBExitCall started = new MongoDBExitCall(new CommandStartListenerInterceptor(), "{find: orders}");
        // This plays the start event's part: the call sits on the execution context for the
        // success event to find.
        transaction.getExecutionContext().setExitCallData(started);

        Object state = interceptor.onMethodBeginTracked(event, CommandSucceededEvent.class.getName(), "commandSucceeded", params, 0);
        assertSame(started, state);
        // Begin both hands back the call and clears it from the context.
        assertNull(transaction.getExecutionContext().getExitCallData());
        interceptor.onMethodEndTracked(event, null, CommandSucceededEvent.class.getName(), "commandSucceeded", params, null, state, 0);
        assertNull(transaction.getPendingExitCall());
    }
}
