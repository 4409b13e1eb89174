/*
 * Runs two nested begin/end pairs on one thread, gives each end the state its own begin returned,
 * and reads the static flag after each step.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Instrumentation stays off on the thread from the outermost intercepted Scala call to its end. */
public class ScalaInstrumentationDisablingInterceptorTest {

    @Test
    public void outermostCallDisablesUntilItEnds() {
        ScalaInstrumentationDisablingInterceptor interceptor = new ScalaInstrumentationDisablingInterceptor();
        Object target = new Object();
        Object[] args = new Object[0];

        Object outer = interceptor.onMethodBeginTracked(target, "C", "m", args, 0);
        assertTrue(ScalaInstrumentationDisablingInterceptor.isInstrumentationDisabled());
        Object inner = interceptor.onMethodBeginTracked(target, "C", "m", args, 0);
        // Ending the inner call leaves the flag on, since the outer call is still open.
        interceptor.onMethodEndTracked(target, null, "C", "m", args, null, inner, 0);
        assertTrue(ScalaInstrumentationDisablingInterceptor.isInstrumentationDisabled());
        // Only the end given the outer begin's state turns the flag off.
        interceptor.onMethodEndTracked(target, null, "C", "m", args, null, outer, 0);
        assertFalse(ScalaInstrumentationDisablingInterceptor.isInstrumentationDisabled());
    }
}
