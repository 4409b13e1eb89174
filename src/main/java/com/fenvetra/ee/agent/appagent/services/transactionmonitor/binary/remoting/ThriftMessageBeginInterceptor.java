package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ThriftMessageBeginInterceptor extends AbstractInterceptor
{
    private static final String name = xorDecode(toScrambledChars(""));
    private static final String description = xorDecode(toScrambledChars(""));
    private static final Logger log = Logger.getLogger(xorDecode(toScrambledChars("")));
    private static final int interceptorId = FastInterceptorClassRegistry.Id.ThriftMessageWriteBeginInterceptor.ordinal();
    private static final String debugMessage = xorDecode(toScrambledChars(""));

    public Object onMethodBeginTracked(final Object executionContext, final String className, final String methodName, final Object[] params, final int hookIndex)
    {
        ThriftBinaryProtocolCorrelationWriterInterceptor.clearCache();
        if (ThriftMessageBeginInterceptor.log.isDebugEnabled()) {
            ThriftMessageBeginInterceptor.log.debug(ThriftMessageBeginInterceptor.debugMessage);
        }
        return null;
    }
    
    public void onMethodEndTracked(final Object executionContext, final Object executionTrackingObject, final String className, final String methodName, final Object[] params, final Throwable metricValue, final Object object, final int hookPoint) {
    }
    
    public int getInterceptorId() {
        return ThriftMessageBeginInterceptor.interceptorId;
    }
    
    public String getName() {
        return ThriftMessageBeginInterceptor.name;
    }
    
    public String getDescription() {
        return ThriftMessageBeginInterceptor.description;
    }
    
    private static char[] toScrambledChars(final String a) {
        final char[] buff = a.toCharArray();
        if (buff.length == 1) {
            final int n = 0;
            buff[n] ^= 'N';
        }
        return buff;
    }
    
    // XOR-decodes an embedded string with a five-character key
    private static String xorDecode(final char[] a) {
        for (int n = 0; n < a.length; n++) {
            a[n] ^= ((n % 5 == 0) ? '\u0001' : ((n % 5 == 1) ? 'U' : ((n % 5 == 2) ? 'H' : ((n % 5 == 3) ? '_' : 'N'))));
        }
        return new String(a).intern();
    }
}
