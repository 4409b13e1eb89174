/*
 * Checks that ServletMethodSplitMatcher names a transaction by appending the split argument when
 * the entry point's interceptor is a ConfigSource that yields no config element. The split rule's
 * private fields are set by reflection. The binding is recorded under site 7, and that site is
 * placed into TransactionMonitorBootstrap2's static entry point registry, which is restored
 * afterwards.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import static org.junit.Assert.assertEquals;

import com.fenvetra.ee.agent.appagent.services.bciengine.ConfigSource;
import com.fenvetra.ee.agent.appagent.services.bciengine.ProbeSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationSite;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.Interceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorBootstrap2;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodTransactionSplitConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;

import org.junit.Test;
import org.w3c.dom.Element;

import java.lang.reflect.Field;

public class ServletMethodSplitMatcherTest {

    @Test
    public void anEntryPointWithAConfiguredInterceptorWithoutFieldValueMatchersIsSplitByTheArgument() throws Exception {
        // the rule as the controller sends it: split by the first of the method's one argument
        MethodTransactionSplitConfig split = new MethodTransactionSplitConfig();
        set(split, "methodName", "service");
        set(split, "argumentLength", 1);
        // The split config is put into the rule by reflection, since the test sets it directly on
        // the private field.
        ServletMatchRule rule = new ServletMatchRule();
        set(rule, "methodSplitConfig", split);
        // the entry point's site holds a configured interceptor that gives no field value matcher
        InterceptorBinding binding = new InterceptorBinding(null, ServletMethodSplitMatcher.class);
        binding.setInterceptor(new ConfiguredInterceptor());
        InstrumentationSite site = new InstrumentationSite(null, null);
        // 7 is the site id; matchEntryPoint below is given the same 7, so the lookup finds this
        // binding.
        site.record(7, new ProbeSet("example.OrderServlet", "service", new InterceptorBinding[] {binding}));
        // entryPointRegistry is a static field; its old value is saved here and put back in
        // finally, so tests that run later see the original registry.
        Field registry = TransactionMonitorBootstrap2.class.getDeclaredField("entryPointRegistry");
        registry.setAccessible(true);
        Object old = registry.get(null);
        registry.set(null, site);
        try {
            // The argument "books" is appended to the prefix "orders", which gives "ordersbooks".
            String name = new ServletMethodSplitMatcher().matchEntryPoint(null, "example.OrderServlet", "service",
                    new Object[] {"books"}, null, 7, TransactionEntryPointType.SERVLET, rule, "orders", true, null);

            assertEquals("ordersbooks", name);
        } finally {
            registry.set(null, old);
        }
    }

    /**
     * Returns a null config element, so the interceptor supplies no field value matcher.
     */
    private static class ConfiguredInterceptor implements Interceptor, ConfigSource {
        public Element getConfigElement() {
            return null;
        }
    }

    /**
     * getDeclaredField searches only the runtime class itself, so the named field must be declared
     * there and not inherited from a superclass.
     */
    private static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
