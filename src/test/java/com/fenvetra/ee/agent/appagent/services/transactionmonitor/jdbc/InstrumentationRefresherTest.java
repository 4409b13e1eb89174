/*
 * Checks that the refresher unwraps a pool's connection to the driver's connection unless the
 * pool's class is registered, and unwraps again once the registry is cleared.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import static org.junit.Assert.assertSame;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;

import org.junit.Test;

public class InstrumentationRefresherTest {

    /**
     * Builds a proxy connection: isWrapperFor answers whether an inner connection exists, unwrap
     * returns it, and every other call returns null.
     */
    private static Connection connection(Class<?>[] types, final Connection inner) {
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), types, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                if (method.getName().equals("isWrapperFor")) {
                    return inner != null;
                }
                return method.getName().equals("unwrap") ? inner : null;
            }
        });
    }

    @Test
    public void poolWrapperLeadsToTheDriversConnectionUntilItsClassIsRegistered() {
        Connection driver = connection(new Class<?>[] {Connection.class}, null);
        // The extra Serializable interface gives the pooled proxy a different proxy class from the
        // driver's, so registering it does not register the driver's class.
        Connection pooled = connection(new Class<?>[] {Connection.class, Serializable.class}, driver);
        InstrumentationRefresher refresher = InstrumentationRefresher.getInstance();
        assertSame(driver, refresher.wrap(pooled));

        ConnectionClassRegistry.getInstance().register(pooled.getClass());
        assertSame(pooled, refresher.wrap(pooled));
        ConnectionClassRegistry.getInstance().clear();
        assertSame(driver, refresher.wrap(pooled));
    }
}
