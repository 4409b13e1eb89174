/*
 * Checks that switching the demarcator under the new instrumentation mode installs a facade and
 * hands that same object to the agent's hook registry. The service gets a proxied kernel context
 * whose scheduler is the test's own. The static mode flag and demarcator are saved, set up and
 * restored afterwards, and then the hooks are disabled and the scheduler stopped.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ClassicTransactionDemarcator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitorFacade;
import com.fenvetra.ee.util.spi.Scheduler;
import org.junit.Test;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The transaction monitor service: when the instrumentation mode changes, the demarcator that replaces the old one
 * is the one that the agent's public API is handed.
 */
public class TransactionMonitorAgentServiceTest {

    /** The kernel's side as the service sees it: the given scheduler, and services that answer nothing. */
    private static Object kernel(Class<?> type, final Scheduler scheduler) {
        // Each interface return gets another such proxy carrying the same scheduler, so the
        // scheduler is found however deep the service looks it up. Booleans answer false and every
        // other type gets null.
        return Proxy.newProxyInstance(TransactionMonitorAgentServiceTest.class.getClassLoader(), new Class<?>[]{type},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        Class<?> r = method.getReturnType();
                        if (r.isInterface()) {
                            return kernel(r, scheduler);
                        }
                        return r == Scheduler.class ? scheduler : r == boolean.class ? (Object) false : null;
                    }
                });
    }

    @Test
    public void switchedDemarcatorIsHandedToTheAgentHooks() throws Exception {
        Scheduler scheduler = new Scheduler("test", 1);
        TransactionMonitorAgentService service = new TransactionMonitorAgentService();
        service.serviceContext = (AgentContext) kernel(AgentContext.class, scheduler);
        boolean mode = TransactionMonitorAgentService.newInstrumentationEnabled;
        ThreadTransactionContext demarcator = TransactionMonitorAgentService.transactionDemarcator;
        // The test starts from a classic demarcator that the hooks already hold, so the assertions
        // below pass only if the switch replaces it in both places.
        TransactionMonitorAgentService.transactionDemarcator = new ClassicTransactionDemarcator(null, null, null, 0, 0,
                TransactionMonitorAgentService.getTransactionMonitor());
        service.agentHooks.setDemarcator(TransactionMonitorAgentService.transactionDemarcator);
        TransactionMonitorAgentService.newInstrumentationEnabled = true;
        try {
            service.switchDemarcator();

            assertTrue(TransactionMonitorAgentService.transactionDemarcator instanceof TransactionMonitorFacade);
            Field handed = TransactionHookRegistry.class.getDeclaredField("demarcator");
            handed.setAccessible(true);
            // The check is for the same instance, not just the same type.
            assertSame(TransactionMonitorAgentService.transactionDemarcator, handed.get(service.agentHooks));
        } finally {
            TransactionMonitorAgentService.newInstrumentationEnabled = mode;
            TransactionMonitorAgentService.transactionDemarcator = demarcator;
            service.agentHooks.disable();
            scheduler.stop();
        }
    }
}
