/*
 * Checks that CorrelationHelper.processIncomingHeader returns false for a header that has no exit
 * points. It runs against a shared monitor whose configManager is swapped by reflection for a
 * proxy and restored in finally.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import static org.junit.Assert.assertFalse;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;

/**
 * The correlation header that an incoming call brings, as the entry interceptors hand it on.
 */
public class CorrelationHelperTest {

    @Test
    public void anIncomingHeaderWithoutExitPointsIsIgnored() throws Exception {
        // the agent's channel, as the running monitor holds it
        InvocationHandler handler = new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                Class<?> type = method.getReturnType();
                return type == IConfigurationChannel.class ? Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {type}, this) : null;
            }
        };
        // configManager is read and written through reflection on the shared monitor; the saved
        // value is put back in finally.
        Field field = TransactionMonitor.class.getDeclaredField("configManager");
        field.setAccessible(true);
        TransactionMonitor monitor = TransactionMonitorAgentService.getTransactionMonitor();
        Object config = field.get(monitor);
        field.set(monitor, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IConfigManager.class}, handler));
        try {
            // A header with only an application id and no exit points must make the call return
            // false.
            assertFalse(CorrelationHelper.processIncomingHeader("appId=orders"));
        } finally {
            field.set(monitor, config);
        }
    }
}
