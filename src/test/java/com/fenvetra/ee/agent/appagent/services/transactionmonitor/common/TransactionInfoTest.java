/*
 * Checks that a TransactionInfo's match key changes when its exit points are replaced after the
 * key has been read. The monitor's configManager is swapped by reflection for a proxy; it is put
 * back in finally. The key read after the change must equal the key a fresh info builds from the
 * same name and exit points.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import static org.junit.Assert.assertEquals;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;

import org.junit.Test;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;

public class TransactionInfoTest {

    @Test
    public void theMatchKeyFollowsNewExitPoints() throws Exception {
        // the agent's channel, as the running monitor holds it: the match key carries its application id
        InvocationHandler handler = new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                Class<?> type = method.getReturnType();
                return type == IConfigurationChannel.class ? Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class<?>[] {type}, this) : type == String.class ? "1" : null;
            }
        };
        // configManager is read and written through reflection on the shared monitor, so the old
        // value is kept and restored in finally.
        Field field = TransactionMonitor.class.getDeclaredField("configManager");
        field.setAccessible(true);
        TransactionMonitor hub = TransactionMonitorAgentService.getTransactionMonitor();
        Object hubsConfig = field.get(hub);
        field.set(hub, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IConfigManager.class}, handler));
        try {
            TransactionInfo info = new TransactionInfo();
            info.setKey("checkout");
            info.setExitPointEntries(Collections.singletonList(new ExitPointEntry("orders-tier", "inventory")));
            // Reading the key once here means a key has already been built from the first exit
            // point before the list is replaced.
            info.getMatchKey();
            info.setExitPointEntries(Collections.singletonList(new ExitPointEntry("orders-tier", "payments")));
            String matchKey = info.getMatchKey();

            // A fresh info with the same name and the current exit points gives the expected key;
            // it must match the key read from the changed info.
            TransactionInfo fresh = new TransactionInfo();
            fresh.setKey("checkout");
            fresh.setExitPointEntries(info.getExitPoints());
            assertEquals(fresh.getMatchKey(), matchKey);
        } finally {
            field.set(hub, hubsConfig);
        }
    }
}
