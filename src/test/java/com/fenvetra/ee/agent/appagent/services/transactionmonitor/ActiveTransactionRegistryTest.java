/*
 * Checks that an ActiveTransactionRegistry built with a poll interval of 0 accepts enableSampling
 * and still reports that it is not sampling.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import static org.junit.Assert.assertFalse;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.util.spi.Scheduler;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;

public class ActiveTransactionRegistryTest {

    /** With no poll interval the registry polls nothing; enabling sampling then cancels its stall timer alone. */
    @Test
    public void samplingIsEnabledWithoutAPollInterval() {
        // Every IConfigManager call returns null. This holds up only while the registry calls no
        // config method with a primitive return type, because unboxing null would throw.
        IConfigManager configManager = (IConfigManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IConfigManager.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return null;
                    }
                });
        Scheduler scheduler = new Scheduler("inflight-test", 1);
        // The 0 is the poll interval, and the null arguments are collaborators this path does not
        // use.
        ActiveTransactionRegistry registry = new ActiveTransactionRegistry(scheduler, 0, null, configManager, null, null);
        try {
            registry.enableSampling();
            assertFalse(registry.isSampling());
        } finally {
            // Stopped in finally, so the scheduler's thread ends even when the assertion fails.
            scheduler.stop();
        }
    }
}
