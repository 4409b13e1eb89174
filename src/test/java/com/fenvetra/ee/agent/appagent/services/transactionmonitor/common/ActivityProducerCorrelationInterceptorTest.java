/*
 * Checks that the interceptor's method end passes its invoked object and return value on to
 * processInvocation, which an anonymous subclass overrides to record them. A fresh BCI engine with
 * a probe set recorded at site 7 is registered in a new service context. That context replaces the
 * shared monitor's own through reflection and is restored in the finally block.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import static org.junit.Assert.assertSame;

import com.fenvetra.ee.agent.appagent.kernel.ServiceContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineImpl;
import com.fenvetra.ee.agent.appagent.services.bciengine.ProbeSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import java.lang.reflect.Field;
import org.junit.Test;

/** At method end the activity producer processes the call with its invoked object and its return value. */
public class ActivityProducerCorrelationInterceptorTest {

    @Test
    public void methodEndHandsOnTheInvokedObjectAndTheReturnValue() throws Exception {
        // Slot 0 receives the invoked object and slot 1 the return value, since the anonymous
        // override can write into an array but not assign a local.
        final Object[] seen = new Object[2];
        ActivityProducerCorrelationInterceptor interceptor = new ActivityProducerCorrelationInterceptor() {
            @Override
            protected void processInvocation(InstrumentationRuleSet ruleSet, Object invokedObject, String type, String method,
                                             Object[] params, Throwable thrown, Object returnValue, int site, boolean atEnd) {
                seen[0] = invokedObject;
                seen[1] = returnValue;
            }
        };
        BciEngineImpl engine = new BciEngineImpl();
        // Recorded under site 7, the number the end call below passes, with the same class and
        // method names, and with no bindings.
        engine.getInstrumentationSite().record(7, new ProbeSet("Producer", "submit", new InterceptorBinding[0]));
        ServiceContext context = new ServiceContext(null, null, null);
        context.registerComponent(engine);
        Field hubContext = TransactionMonitor.class.getDeclaredField("serviceContext");
        hubContext.setAccessible(true);
        Object hubsOwn = hubContext.get(TransactionMonitorAgentService.getTransactionMonitor());
        hubContext.set(TransactionMonitorAgentService.getTransactionMonitor(), context);
        try {
            Object producer = new Object();
            Object task = new Object();
            // The producer goes in as the invoked object and the task as the return value, with no
            // params, no throwable and site 7.
            interceptor.onMethodEndTracked(producer, task, "Producer", "submit", new Object[0], null, null, 7);
            assertSame(producer, seen[0]);
            assertSame(task, seen[1]);
        } finally {
            hubContext.set(TransactionMonitorAgentService.getTransactionMonitor(), hubsOwn);
        }
    }
}
