/*
 * Checks that a PropertiesExitCall builds a non-null ExitCallInfo in a prepared transaction whose
 * exit call cache holds a backend registered by name. The cache is set as the static cache of
 * AbstractExitCallInterceptor. After each test the cache is cleared and the shared monitor's
 * thread state is reset.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import static org.junit.Assert.assertNotNull;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ResolvedIdentity;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.util.ComponentId;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;

/**
 * The exit call info of a custom exit call in a transaction, as the custom exit interceptor builds it.
 */
public class BaseExitCallTest {

    /**
     * The shared monitor; the state it keeps for this thread carries over between tests unless it
     * is reset.
     */
    private final TransactionMonitor monitor = TransactionMonitorAgentService.getTransactionMonitor();

    /**
     * Clears the static cache and this thread's transaction state, so later tests start without
     * them.
     */
    @After
    public void dropTransaction() {
        AbstractExitCallInterceptor.setCache(null);
        monitor.resetThreadState();
    }

    @Test
    public void aCallToABackendAlreadyKnownByNameYieldsItsExitCallInfo() {
        ExitCallRegistry registry = new ExitCallRegistry(null, null);
        // The name "host:db1" is registered with component id 41.
        registry.putBackendByName("host:db1", new ResolvedIdentity(new ComponentId(41L)));
        AbstractExitCallInterceptor.setCache(registry);
        // A transaction is prepared on this thread and given a current exit call, so the call
        // below runs inside a transaction.
        monitor.prepareTransaction();
        monitor.getCurrentContext().setCurrentExitCall(new ExitCall(null));

        // A JDBC call with one property, host=db1, and a method environment for Db.query with no
        // arguments.
        PropertiesExitCall call = new PropertiesExitCall(new MethodExecutionEnvironment(null, "Db", "query", new Object[0]),
                Collections.singletonMap("host", "db1"), "db1", TransactionExitPointType.JDBC);
        assertNotNull(call.createExitCallInfo());
    }
}
