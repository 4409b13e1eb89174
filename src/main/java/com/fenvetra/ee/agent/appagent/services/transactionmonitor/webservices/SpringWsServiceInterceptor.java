/*
 * A web-service entry-point handler whose name, description, numeric id and call-factory delegate
 * are fixed once in the static block. The id is the ordinal of SpringWSInterceptorPost2dot0 in
 * FastInterceptorClassRegistry.Id. The delegate is one SpringWsInterceptorDelegate shared by every
 * instance.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

public class SpringWsServiceInterceptor extends WebServiceEntryPointHandler {

    private static final int interceptorId;

    @Override
    protected InterceptorDelegate createCallFactory() {
        // Returns the one shared delegate on every call instead of creating a new one.
        return delegate;
    }

    private static final String name;
    private static final String description;
    private static final SpringWsInterceptorDelegate delegate;

    public int getInterceptorId() {
        return interceptorId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    // XOR-decodes an obfuscated string constant
    private static String decode(final String str) {
        final char[] buf = str.toCharArray();
        for (int i = 0, len = buf.length; i < len; ++i) {
            final int key;
            // The key cycles by position, so index 8 uses the case 3 key of 51 because 8 % 5 = 3.
            switch (i % 5) {
                case 0: {
                    key = 66;
                    break;
                }
                case 1: {
                    key = 120;
                    break;
                }
                case 2: {
                    key = 55;
                    break;
                }
                case 3: {
                    key = 51;
                    break;
                }
                default: {
                    key = 70;
                    break;
                }
            }
            buf[i] ^= (char) key;
        }
        return new String(buf).intern();
    }

    static {
        name = decode("");
        description = decode("");

        // An enum ordinal follows declaration order, so reordering the constants of Id changes
        // this value.
        interceptorId = FastInterceptorClassRegistry.Id.SpringWSInterceptorPost2dot0.ordinal();

        // The delegate field is final, so this single delegate cannot be replaced after the class
        // loads.
        delegate = new SpringWsInterceptorDelegate();
    }
}
