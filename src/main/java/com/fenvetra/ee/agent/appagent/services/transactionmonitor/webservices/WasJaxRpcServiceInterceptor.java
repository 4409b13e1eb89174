/*
 * A web-service entry-point handler whose name, description, numeric id and call-factory delegate
 * are fixed once in the static block. The id is the ordinal of WASJAXRPCServiceInterceptor in
 * FastInterceptorClassRegistry.Id. The delegate is one WasJaxRpcInterceptorDelegate shared by
 * every instance.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

public class WasJaxRpcServiceInterceptor extends WebServiceEntryPointHandler {

    private static final int interceptorId;

    @Override
    protected InterceptorDelegate createCallFactory() {
        // Returns the one shared delegate on every call instead of creating a new one.
        return delegate;
    }

    static {
        // The description is set before the name, and neither assignment reads the other, so their
        // order does not matter.
        description = decode("");
        name = decode("");
        // An enum ordinal follows declaration order, so reordering the constants of Id changes
        // this value.
        interceptorId = FastInterceptorClassRegistry.Id.WASJAXRPCServiceInterceptor.ordinal();

        delegate = new WasJaxRpcInterceptorDelegate();
    }

    public int getInterceptorId() {
        return interceptorId;
    }

    private static WasJaxRpcInterceptorDelegate delegate;
    private static final String name;

    public String getName() {
        return name;
    }

    private static final String description;

    public String getDescription() {
        return description;
    }

    // XOR-decodes an obfuscated string constant
    private static String decode(final String str) {
        final char[] buf = str.toCharArray();
        for (int i = 0, len = buf.length; i < len; ++i) {
            final int key;
            // The key cycles by position, so index 5 uses the case 0 key of 9 because 5 % 5 = 0.
            switch (i % 5) {
                case 0: {
                    key = 9;
                    break;
                }
                case 1: {
                    key = 79;
                    break;
                }
                case 2: {
                    key = 44;
                    break;
                }
                case 3: {
                    key = 127;
                    break;
                }
                default: {
                    key = 91;
                    break;
                }
            }
            buf[i] ^= (char) key;
        }
        return new String(buf).intern();
    }
}
