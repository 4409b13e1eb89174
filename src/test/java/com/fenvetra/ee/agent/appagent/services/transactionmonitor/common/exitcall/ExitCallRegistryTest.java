/*
 * Checks that the exit-call registry reports a backend as stale only after its stored timestamp
 * falls outside the timeout, and that a stale backend posts exactly one event however often it is
 * checked. The transaction monitor's private commonServices field is swapped for a dynamic proxy
 * that records the first argument of each postEvent call. The saved value is put back in the
 * finally block, so later tests that use the same monitor see the original services again.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.agent.util.ComponentId;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.NodeResolutionInfo;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ExitCallRegistryTest {

    @Test
    public void onlyABackendNotSeenWithinTheTimeoutIsReportedStaleAndOnce() throws Exception {
        // Collects the events the proxy intercepts; it is final so the anonymous handler can reach
        // it.
        final List<Object> events = new ArrayList<Object>();
        Field field = TransactionMonitor.class.getDeclaredField("commonServices");
        field.setAccessible(true);
        TransactionMonitor monitor = TransactionMonitorAgentService.getTransactionMonitor();
        Object services = field.get(monitor);
        // The handler answers every call with null, so only methods returning an object or void
        // can go through this proxy without a NullPointerException from unboxing.
        field.set(monitor, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {CommonServices.class}, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                if (method.getName().equals("postEvent")) {
                    events.add(args[0]);
                }
                return null;
            }
        }));
        try {
            ExitCallRegistry registry = new ExitCallRegistry(monitor, null);
            // Maps backend 41 to component 7 with a cache resolution and no name/value pairs, so
            // the registry holds a state for 41 before it is touched.
            registry.registerResolution(41L, 7L, new NodeResolutionInfo(TransactionExitPointType.CACHE, null, new NameValuePair[0]), false);
            ComponentId backend = new ComponentId(41L);
            // Touching the backend refreshes its state, so the check just after it finds the
            // backend fresh and posts nothing.
            registry.touchBackend(backend);
            assertFalse(registry.isBackendStale(backend));
            assertTrue(events.isEmpty());

            // A timestamp of 1 ms after the epoch places the last sighting far in the past, beyond
            // any timeout.
            registry.getBackendState(backend).setTimestamp(1L);
            assertTrue(registry.isBackendStale(backend));
            // The second stale check must not post again, which the count of 1 below confirms.
            assertTrue(registry.isBackendStale(backend));
            assertEquals(1, events.size());
        } finally {
            // Restores the original services even when an assertion fails, because the monitor is
            // shared across tests.
            field.set(monitor, services);
        }
    }
}
