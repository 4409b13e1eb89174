package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class ThriftBinaryReaderCorrelationInterceptor extends AbstractInterceptor
{
    
    private static final String name = xorDecode(toScrambledChars(""));
    private static final int interceptorId = FastInterceptorClassRegistry.Id.ThriftBinaryProtocolCorrelationReaderInterceptor.ordinal();
    private static final Logger log = Logger.getLogger(xorDecode(toScrambledChars("")));
    private static final CorrelationFieldState helper = new CorrelationFieldState(null);
    private static final long unsetTimeout = -1L;
    
    public Object onMethodBeginTracked(final Object executionContext, final String className, final String methodName, final Object[] params, final int hookIndex)
    {
        return null;
    }
    
    public void onMethodEndTracked(final Object executionContext, final Object object, final String className, final String methodName, final Object[] params, final Throwable metricValue, final Object executionTrackingObject, final int hookPoint)
    {
        if (ThriftBinaryReaderCorrelationInterceptor.helper.isArmed()) {
            this.reportPayload(object);
            final TransactionContext4 context = TransactionMonitorAgentService.getTransactionMonitor().getActiveTransaction();
            if (context != null) {
                context.setInterceptorName(getName());
                context.setTimeoutEnabled(false);
            }
        }
    }
    
    @Override
    public int getInterceptorId() {
        return ThriftBinaryReaderCorrelationInterceptor.interceptorId;
    }
    
    @Override
    public String getName() {
        return ThriftBinaryReaderCorrelationInterceptor.name;
    }
    
    @Override
    public String getDescription() {
        return ThriftBinaryReaderCorrelationInterceptor.strings[0];
    }
    
    @Override
    public boolean shouldCallOnMethodEnd() {
        return true;
    }
    
    @Override
    public boolean shouldPassReturnValueToOnMethodEnd() {
        return true;
    }
    
    public static void reset() {
        ThriftBinaryReaderCorrelationInterceptor.helper.arm();
    }
    
    private void reportPayload(final Object bytes) {
        if (bytes != null) {
            try {
                String payload = null;
                if (bytes instanceof ByteBuffer) {
                    payload = this.bufferToString((ByteBuffer)bytes);
                }
                else if (bytes instanceof byte[]) {
                    payload = this.bytesToString((byte[])bytes);
                }
                if (payload != null) {
                    TransactionMonitorAgentService.getTransactionMonitor().setCorrelationHeader(payload);
                    ThriftBinaryReaderCorrelationInterceptor.helper.disarm();
                    ThriftInterceptor.enterTracking();
                    if ((AgentFlags.branchFlag == 0)) {
                        return;
                    }
                }
                ThriftBinaryReaderCorrelationInterceptor.log.warn(ThriftBinaryReaderCorrelationInterceptor.strings[9]);
            }
            catch (UnsupportedEncodingException e) {
                ThriftBinaryReaderCorrelationInterceptor.log.error(ThriftBinaryReaderCorrelationInterceptor.strings[8], (Throwable)e);
            }
        }
    }
    
    private String bufferToString(final ByteBuffer byteBuffer) throws UnsupportedEncodingException {
        String correlationHeader = null;
        if (byteBuffer.hasArray()) {
            final byte[] bytes = byteBuffer.array();
            final int offset = byteBuffer.position();
            final int length = byteBuffer.limit() - byteBuffer.position();
            correlationHeader = new String(bytes, offset, length, ThriftBinaryReaderCorrelationInterceptor.strings[4]);
            if (ThriftBinaryReaderCorrelationInterceptor.log.isDebugEnabled()) {
                ThriftBinaryReaderCorrelationInterceptor.log.debug(ThriftBinaryReaderCorrelationInterceptor.strings[3] + length + ThriftBinaryReaderCorrelationInterceptor.strings[5] + offset + ThriftBinaryReaderCorrelationInterceptor.strings[1] + ThriftBinaryReaderCorrelationInterceptor.strings[7] + ThriftBinaryProtocolCorrelationWriterInterceptor.byteBufferWriter + ThriftBinaryReaderCorrelationInterceptor.strings[6] + correlationHeader + "");
            }
        }
        else {
            ThriftBinaryReaderCorrelationInterceptor.log.warn(ThriftBinaryReaderCorrelationInterceptor.strings[2]);
        }
        return correlationHeader;
    }
    
    private String bytesToString(final byte[] bytes) throws UnsupportedEncodingException {
        final String correlationHeader = new String(bytes, ThriftBinaryReaderCorrelationInterceptor.strings[4]);
        if (ThriftBinaryReaderCorrelationInterceptor.log.isDebugEnabled()) {
            ThriftBinaryReaderCorrelationInterceptor.log.debug(ThriftBinaryReaderCorrelationInterceptor.strings[10] + correlationHeader + ThriftBinaryReaderCorrelationInterceptor.strings[11] + ThriftBinaryProtocolCorrelationWriterInterceptor.bytesWriter);
        }
        return correlationHeader;
    }
    private static final String[] strings;
    private static char[] toScrambledChars(final String string) {
        final char[] buff = string.toCharArray();
        if (buff.length == 1) {
            final int n = 0;
            buff[n] ^= ':';
        }
        return buff;
    }
    
    // XOR-decodes an embedded string with a five-character key
    private static String xorDecode(final char[] buff) {
        for (int n = 0; n < buff.length; n++) {
            buff[n] ^= ((n % 5 == 0) ? 'n' : ((n % 5 == 1) ? 'I' : ((n % 5 == 2) ? '\u0002' : ((n % 5 == 3) ? '+' : ':'))));
        }
        return new String(buff).intern();
    }
    
    static {
        (strings = new String[12])[0] = xorDecode(toScrambledChars(""));
        ThriftBinaryReaderCorrelationInterceptor.strings[1] = xorDecode(toScrambledChars(""));
        ThriftBinaryReaderCorrelationInterceptor.strings[2] = xorDecode(toScrambledChars(""));
        ThriftBinaryReaderCorrelationInterceptor.strings[3] = xorDecode(toScrambledChars(""));
        ThriftBinaryReaderCorrelationInterceptor.strings[4] = xorDecode(toScrambledChars(""));
        ThriftBinaryReaderCorrelationInterceptor.strings[5] = xorDecode(toScrambledChars(""));
        ThriftBinaryReaderCorrelationInterceptor.strings[6] = xorDecode(toScrambledChars(""));
        ThriftBinaryReaderCorrelationInterceptor.strings[7] = xorDecode(toScrambledChars(""));
        ThriftBinaryReaderCorrelationInterceptor.strings[8] = xorDecode(toScrambledChars(""));
        ThriftBinaryReaderCorrelationInterceptor.strings[9] = xorDecode(toScrambledChars(""));
        ThriftBinaryReaderCorrelationInterceptor.strings[10] = xorDecode(toScrambledChars(""));
        ThriftBinaryReaderCorrelationInterceptor.strings[11] = xorDecode(toScrambledChars(""));
    }
}
