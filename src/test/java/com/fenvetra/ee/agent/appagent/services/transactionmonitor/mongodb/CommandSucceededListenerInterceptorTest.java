package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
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
        monitor.resetThreadState();
    }

    @Test
    public void theSuccessTakesBackTheStartedCallOnce() {
        CommandSucceededListenerInterceptor interceptor = new CommandSucceededListenerInterceptor();
        CommandSucceededEvent event = new CommandSucceededEvent();
        Object[] params = {event};
        monitor.prepareTransaction();
        MongoDBExitCall started = new MongoDBExitCall(new CommandStartListenerInterceptor(), "{find: orders}");
        monitor.getCurrentContext().getExecutionContext().setExitCallData(started);

        ExitCall ended = interceptor.createExitCallState(monitor.getThreadContext(), interceptor, event,
                CommandSucceededEvent.class.getName(), "commandSucceeded", params, 0);

        assertSame(started, ended);
        assertNull(monitor.getCurrentContext().getExecutionContext().getExitCallData());
        assertNull(interceptor.createExitCallState(monitor.getThreadContext(), interceptor, event,
                CommandSucceededEvent.class.getName(), "commandSucceeded", params, 0));
    }
}
