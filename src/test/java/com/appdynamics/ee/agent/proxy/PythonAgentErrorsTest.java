/*
 * Checks that an Error message handled by AbstractEUMInterceptor is recorded on the transaction
 * prepared on the current thread through the shared TransactionMonitor. The test prepares that
 * transaction before handling the error and then reads the first error from its context. The After
 * method resets thread state so that no transaction carries over into the next test.
 */
package com.appdynamics.ee.agent.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import appdynamics.pb.PHPAgentProtobufs.Error;
import appdynamics.pb.PHPAgentProtobufs.PythonErrorThreshold;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorDetails;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;

import org.junit.After;
import org.junit.Test;

/** The errors that the Python agents served by the proxy log: each one counts in the transaction it ran in. */
public class PythonAgentErrorsTest
{
    private final TransactionMonitor monitor = TransactionMonitorAgentService.getTransactionMonitor();

    @After
    public void dropTransaction()
    {
        monitor.resetThreadState();
    }

    @Test
    public void aLoggedErrorBecomesAnErrorOfTheRunningTransactionUnderItsLevel()
    {
        monitor.prepareTransaction();
        // The context is taken before the error is handled, so the asserts check the transaction
        // that was running when the error came in.
        TransactionContext4 transaction = monitor.getCurrentContext();
        new AbstractEUMInterceptor().handle(Error.newBuilder().setPythonErrorThreshold(PythonErrorThreshold.PY_WARNING)
                .setErrorMessage("disk almost full").setFileName("app/store.py").setLineNumber(42).build());
        ErrorDetails error = transaction.getErrors().get(0);
        assertEquals("PY_WARNING", error.getName());
        assertEquals("disk almost full", error.getMessage());
        // The detail must contain the file and line joined as file:line; if it does not, the
        // detail itself is shown as the failure message.
        assertTrue(error.getDetail(), error.getDetail().contains("app/store.py:42"));
    }
}
