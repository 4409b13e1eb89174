/*
 * Checks that TransactionMonitorImpl, given the key a session is stored under, ends that
 * transaction with an error. The error must be attached to the transaction and counted once
 * through the metrics reporter. The shared monitor's metricsReporter is swapped by reflection for
 * a subclass that counts recordError calls. The transaction is stored in a TransactionRegistry
 * under a CorrelationKey before the monitor is built. The scheduler is stopped and the reporter
 * restored in finally.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.AgentContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ExitCallMetricService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.MetricsReporter;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricRegistry;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.util.spi.Scheduler;
import org.junit.Test;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The segment demarcator's transactions kept under the keys that their callers hand back.
 */
public class TransactionMonitorImplTest {

    /** The kernel's configuration and metric store as the monitor reads them: a metric registry, nothing else set. */
    private static Object kernel(Class<?> type) {
        // Each proxy gets its own new registry, returned for every method whose return type is
        // MetricRegistry.
        final MetricRegistry registry = new MetricRegistry();
        return Proxy.newProxyInstance(TransactionMonitorImplTest.class.getClassLoader(), new Class<?>[] {type},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        // Any other method returns null, including the ones that return a
                        // configuration value.
                        return method.getReturnType() == MetricRegistry.class ? registry : null;
                    }
                });
    }

    /** The error that ends a keyed transaction goes with it into its snapshot and report, counted once. */
    @Test
    public void anErrorEndingAKeyedTransactionIsAddedToIt() throws Exception {
        TransactionMonitor hub = TransactionMonitorAgentService.getTransactionMonitor();
        // metricsReporter is read and written through reflection on the shared monitor; its old
        // value is put back in finally.
        Field reporter = TransactionMonitor.class.getDeclaredField("metricsReporter");
        reporter.setAccessible(true);
        Object hubsReporter = reporter.get(hub);
        // A one-element array, so the anonymous subclass can change the count from inside
        // recordError.
        final int[] counted = {0};
        reporter.set(hub, new MetricsReporter((AgentContext) kernel(AgentContext.class)) {
            @Override
            public void recordError() {
                counted[0]++;
            }
        });
        Scheduler scheduler = new Scheduler("requests", 1);
        TransactionRegistry store = new TransactionRegistry();
        // The empty braces make an anonymous subclass of TransactionContext4, bound to the current
        // thread.
        TransactionContext4 transaction = new TransactionContext4(
                new TransactionContext(1, TransactionEntryPointType.POJO, "orders", null, new ExitCallMetricService(null), null),
                Thread.currentThread()) { };
        // The completion handler is set and the transaction marked active before it is stored, so
        // it is stored in that state.
        transaction.setCompletionHandler(new TransactionCompletionHandler(transaction));
        transaction.setActive(true);
        // "orders-1" is the same string that is passed to endTransactionWithException below.
        store.putSession(new CorrelationKey("orders-1", false), transaction);
        try {
            TransactionMonitorImpl monitor = new TransactionMonitorImpl((IConfigManager) kernel(IConfigManager.class),
                    scheduler, 30, 300, store, hub);
            // Must return true for a key that is in the registry.
            assertTrue(monitor.endTransactionWithException("orders-1", true, "order lost", new IllegalStateException()));
        } finally {
            scheduler.stop();
            reporter.set(hub, hubsReporter);
        }
        // Exactly one error on the transaction and one recordError call, so the error is not
        // counted twice.
        assertEquals(1, transaction.getErrors().size());
        assertEquals(1, counted[0]);
    }
}
