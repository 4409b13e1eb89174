/*
 * Checks that when a message-loop receive begins while the thread still holds a transaction, the
 * receive interceptor clears it even with the root logger at INFO. The entry marker is begun
 * before the try and ended in the finally block, around a transaction set directly on the thread
 * context. The monitor's configuration manager and scheduler are swapped by reflection and put
 * back, and the log level is restored, so the shared monitor and logging are left as they were
 * found.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Level;
import com.fenvetra.util.org.apache.log4j.Logger;
import org.junit.Test;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import static org.junit.Assert.assertNull;

/**
 * The receive of a message-loop thread: a loop transaction that its end left running is aborted, whatever the log
 * level.
 */
public class SpringIntegrationReceiveInterceptorTest {

    /** The agent's configuration as the monitor reads it: every setting absent. */
    private static Object absent(Class<?> type) {
        // Each interface-typed return gets another such proxy, so chains of configuration lookups
        // keep returning objects. Boolean, int and long returns get false, 0 and 0L, and every
        // other type gets null.
        return Proxy.newProxyInstance(SpringIntegrationReceiveInterceptorTest.class.getClassLoader(), new Class<?>[]{type},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        Class<?> r = method.getReturnType();
                        if (r.isInterface()) {
                            return absent(r);
                        }
                        return r == boolean.class ? (Object) false : r == int.class ? (Object) 0 : r == long.class ? (Object) 0L : null;
                    }
                });
    }

    private static Object set(Object target, String name, Object value) throws Exception {
        Field field = TransactionMonitor.class.getDeclaredField(name);
        field.setAccessible(true);
        Object old = field.get(target);
        field.set(target, value);
        return old;
    }

    @Test
    public void loopTransactionLeftRunningIsAbortedWithDebugLoggingOff() throws Exception {
        Logger root = Logger.getRootLogger();
        Level level = root.getLevel();
        // Forced to INFO so the abort runs with debug logging off. The earlier level is saved
        // above and put back last.
        root.setLevel(Level.INFO);
        TransactionMonitor hub = TransactionMonitorAgentService.getTransactionMonitor();
        Object hubsConfig = set(hub, "configManager", absent(IConfigManager.class));
        Scheduler scheduler = new Scheduler("registry", 1);
        Object hubsScheduler = set(hub, "scheduler", scheduler);
        SpringIntegrationReceiveEntryMarkerInterceptor marker = new SpringIntegrationReceiveEntryMarkerInterceptor();
        TransactionContext2 context = hub.getThreadContext();
        // Begun outside the try and ended in the finally block, so the marker's begin and end pair
        // up around the receive under test.
        marker.onMethodBeginTracked(null, "Channel", "receive", new Object[0], 0);
        try {
            context.setTransaction(new TransactionContext4(
                    new TransactionContext(1, TransactionEntryPointType.POJO, "loop", null), Thread.currentThread()));
            // The begin, not an end, is what must abort the transaction, since the context is read
            // right after it.
            new SpringIntegrationReceiveInterceptor().onMethodBeginTracked(this, "Channel", "receive", new Object[0], 0);
            assertNull(context.getTransaction());
        } finally {
            marker.onMethodEndTracked(null, null, "Channel", "receive", new Object[0], null, null, 0);
            // Cleared again in case the assertion failed with the transaction still on the thread.
            context.setTransaction(null);
            set(hub, "configManager", hubsConfig);
            set(hub, "scheduler", hubsScheduler);
            set(hub, "businessTransactionRegistry", null);
            scheduler.stop();
            root.setLevel(level);
        }
    }
}
