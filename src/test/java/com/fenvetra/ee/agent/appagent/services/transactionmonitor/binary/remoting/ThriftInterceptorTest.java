package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A Thrift server call is an entry point only once its request carried a correlation header, until the call ends. */
public class ThriftInterceptorTest {

    /** Stand-in for the processor of a Thrift service. */
    static class Processor {
    }

    @Test
    public void trackingStartsWithTheCorrelationHeaderAndEndsWithTheCall() {
        ThriftInterceptor interceptor = new ThriftInterceptor();
        Processor processor = new Processor();
        Object[] args = new Object[0];

        assertFalse(interceptor.isTrackable(processor, Processor.class.getName(), "process", args));
        ThriftInterceptor.enterTracking();
        assertTrue(interceptor.isTrackable(processor, Processor.class.getName(), "process", args));
        interceptor.onMethodEndTracked(processor, null, Processor.class.getName(), "process", args, null, null, 0);
        assertFalse(interceptor.isTrackable(processor, Processor.class.getName(), "process", args));
    }
}
