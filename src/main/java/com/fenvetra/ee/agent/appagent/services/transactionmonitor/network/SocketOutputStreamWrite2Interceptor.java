/*
 * Implements the sending-side socket interceptor that the socket rule applier binds to the write
 * signature whose rule receives a one-entry array. Its name and description are decoded once at
 * class load. Its id is the ordinal of its constant in the fast interceptor registry enum. Its
 * inline transformer comes from the shared factory, built for this instance.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.InlineTransformer;
import com.fenvetra.ee.agent.appagent.services.bciengine.InlineTransformerFactory;

/**
 * Interceptor for the single-argument socket output stream write.
 */
public class SocketOutputStreamWrite2Interceptor extends BaseInterceptor {

    /**
     * Returning true marks this interceptor as the send direction for the inherited
     * BaseInterceptor logic.
     */
    protected boolean isSend() {
        return true;
    }

    private static final String name = decode("");

    private static final String description = decode("");

    /**
     * The id is an enum ordinal, so reordering the constants in FastInterceptorClassRegistry.Id
     * changes the value returned by getInterceptorId.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.Id.SocketOutputStreamWrite2Interceptor
            .ordinal();

    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public InlineTransformer getInlineTransformer() {
        return InlineTransformerFactory.forInterceptor(this);
    }

    // XOR-decodes the string with a repeating five-value key
    private static String decode(String encoded) {
        // toCharArray returns a fresh array, so XORing in place leaves the argument unchanged. The
        // key cycles with index % 5, so index 7 uses key 42. Interning makes equal results share
        // one String instance.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 99;
                    break;
                case 1:
                    key = 55;
                    break;
                case 2:
                    key = 42;
                    break;
                case 3:
                    key = 40;
                    break;
                default:
                    key = 37;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
