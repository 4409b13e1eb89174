/*
 * Describes one entry-point handler by giving its WebServiceEntryPointHandler base an interceptor
 * id, a name, a description and a delegate. All four values are set once in the static
 * initializer. Every instance therefore shares one WasJaxWsServiceDelegate, which
 * createCallFactory returns.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;

public class WebServiceInterceptorDefinition
        extends WebServiceEntryPointHandler {
    /**
     * The ordinal of a FastInterceptorClassRegistry.Id constant, so reordering that enum changes
     * this id.
     */
    private static final int interceptorId;
    /**
     * Created once at class load and shared by every instance, so it must serve all callers.
     */
    private static WasJaxWsServiceDelegate interceptorInstance;

    private static final String name;
    private static final String description;

    static {
        name = decode("");
        description = decode("");
        interceptorId = FastInterceptorClassRegistry.Id.WASJAXWSServiceInterceptor.ordinal();
        interceptorInstance = new WasJaxWsServiceDelegate();
    }

    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    protected InterceptorDelegate createCallFactory() {
        return interceptorInstance;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    // Reverses the five-key XOR masking of the stored constants
    private static String decode(String encoded) {
        // The XOR key is picked by position modulo 5.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 35;
                    break;
                case 1:
                    key = 59;
                    break;
                case 2:
                    key = 15;
                    break;
                case 3:
                    key = 38;
                    break;
                default:
                    key = 54;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
