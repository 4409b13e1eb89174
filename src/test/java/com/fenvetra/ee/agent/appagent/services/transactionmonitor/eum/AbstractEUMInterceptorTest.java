/*
 * Checks that ServletEUMInterceptor keeps the thread's current EUMContext valid while nested
 * intercepted calls end. The context becomes invalid only when the outer call ends. EUM is turned
 * on through the private static eumActive field and turned off again in finally, where the context
 * is ended as well.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import org.junit.Test;

import java.lang.reflect.Field;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AbstractEUMInterceptorTest {

    @Test
    public void aNestedInterceptedCallLeavesTheRequestsContextOpenUntilTheOuterCallEnds() throws Exception {
        // The private static flag is set by reflection with access forced; a null target is used
        // because the field is static.
        Field active = EumConfigManager.class.getDeclaredField("eumActive");
        active.setAccessible(true);
        active.set(null, true);
        ServletEUMInterceptor interceptor = new ServletEUMInterceptor();
        // Captures the thread's context before the calls, so the asserts see the same object that
        // the interceptor uses.
        EUMContext context = EUMContext.current();
        try {
            Object filter = interceptor.onMethodBeginTracked(this, "example.Filter", "doFilter", null, 1);
            // The servlet call begins inside the still-open filter call; each begin returns the
            // state that its own end must receive.
            Object servlet = interceptor.onMethodBeginTracked(this, "example.Servlet", "service", null, 2);
            interceptor.onMethodEndTracked(this, null, "example.Servlet", "service", null, null, servlet, 2);
            // Ending only the inner call leaves the request's context valid.
            assertTrue(context.isValidTransaction());

            interceptor.onMethodEndTracked(this, null, "example.Filter", "doFilter", null, null, filter, 1);
            // Ending the outer call closes the transaction.
            assertFalse(context.isValidTransaction());
        } finally {
            active.set(null, false);
            context.end();
        }
    }
}
