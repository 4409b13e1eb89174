/*
 * Runs one pass of the slow-transaction checker over a single tracked transaction and detects,
 * through an overridden timer, whether the checker read its start time. The configuration manager,
 * configuration channel and snapshot service are dynamic proxies that share one handler. The
 * monitor's configuration manager and scheduler are swapped in by reflection and put back
 * afterwards, and its business transaction registry is cleared.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.HotspotManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ExitCallMetricService;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.javaspecific.BoundedMap;
import com.fenvetra.ee.util.spi.Scheduler;
import org.junit.Test;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import static org.junit.Assert.assertTrue;

/**
 * The periodic slow-transaction check: a late-correlating transaction whose business transaction is not excluded
 * is timed against its thresholds, past the rate limit.
 */
public class SlowTransactionCheckerTest {

    @Test
    public void acceptedLateCorrelatingTransactionIsTimed() throws Exception {
        // A one-element array, because the anonymous timer cannot assign a local variable but can
        // write into one.
        final boolean[] timed = {false};
        TransactionContext4 transaction = new TransactionContext4(
                new TransactionContext(1, TransactionEntryPointType.POJO, "orders", null, new ExitCallMetricService(null), null),
                Thread.currentThread());
        transaction.setLateCorrelating(true);
        BoundedMap<TransactionContext4, ThreadTimer> active = new BoundedMap<TransactionContext4, ThreadTimer>();
        // its timer's start is read only once the transaction has passed the check's filters
        active.put(transaction, new ThreadTimer(Thread.currentThread(), Clock.now(), null) {
            @Override
            public long getStartTime() {
                timed[0] = true;
                return super.getStartTime();
            }
        });
        // the agent's channel, configuration and snapshot service, as the running monitor holds them
        final HotspotManager hotspots = new HotspotManager(null, null);
        final ClassLoader loader = getClass().getClassLoader();
        InvocationHandler handler = new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                Class<?> type = method.getReturnType();
                // Every boolean call answers true and every long call answers 1. A call returning
                // the channel type gets a fresh proxy on the same handler, and any other return
                // type gets the one shared hotspot manager.
                return type == boolean.class ? Boolean.TRUE : type == long.class ? Long.valueOf(1L)
                        : type == IConfigurationChannel.class ? proxy(loader, type, this) : hotspots;
            }
        };
        IConfigurationChannel channel = (IConfigurationChannel) proxy(loader, IConfigurationChannel.class, handler);
        TransactionMonitor hub = TransactionMonitorAgentService.getTransactionMonitor();
        // The replaced value is kept so the finally block can restore the shared monitor for other
        // tests.
        Object hubsConfig = set(hub, "configManager", proxy(loader, IConfigManager.class, handler));
        // A scheduler of the test's own, stopped in the finally block only after the monitor's
        // earlier scheduler is back in place.
        Scheduler scheduler = new Scheduler("registry", 1);
        Object hubsScheduler = set(hub, "scheduler", scheduler);
        try {
            new SlowTransactionChecker(active, channel, (SnapshotService) proxy(loader, SnapshotService.class, handler)).run();
        } finally {
            set(hub, "configManager", hubsConfig);
            set(hub, "scheduler", hubsScheduler);
            set(hub, "businessTransactionRegistry", null);
            scheduler.stop();
        }
        // Asserted after cleanup so that the restore runs even if the check throws. A false value
        // means the checker dropped the transaction before reading its timer's start.
        assertTrue(timed[0]);
    }

    private static Object proxy(ClassLoader loader, Class<?> type, InvocationHandler handler) {
        return Proxy.newProxyInstance(loader, new Class<?>[] {type}, handler);
    }

    /**
     * Looks the field up on TransactionMonitor itself, not on the target's runtime class, and
     * returns the value it replaced. A name not declared there makes getDeclaredField throw
     * NoSuchFieldException.
     */
    private static Object set(Object target, String name, Object value) throws Exception {
        Field field = TransactionMonitor.class.getDeclaredField(name);
        field.setAccessible(true);
        Object old = field.get(target);
        field.set(target, value);
        return old;
    }
}
