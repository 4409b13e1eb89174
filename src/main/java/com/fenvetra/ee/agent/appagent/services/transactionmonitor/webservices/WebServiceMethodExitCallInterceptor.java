/*
 * Fills in the two factory hooks of AbstractExitCallInterceptor: an ExitCallBaseReflective built
 * from the execution environment serves as the call context, and a WebServiceMethodInterceptor
 * built from the environment plus a given context serves as the exit call. The name and
 * description are decoded once in the static initializer.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallMatch;

public class WebServiceMethodExitCallInterceptor extends AbstractExitCallInterceptor {
    @Override
    protected CallContext createCallContext(final MethodExecutionEnvironment env) {
        // Always creates a context, even when the environment has no invoked object.
        return new ExitCallBaseReflective(env);
    }
    
    @Override
    protected ExitCallMatch createExitCall(final MethodExecutionEnvironment env, final CallContext info) {
        return new WebServiceMethodInterceptor(env, info);
    }
    
    @Override
    public String getName() {
        return WebServiceMethodExitCallInterceptor.name;
    }
    
    /**
     * Returns the description decoded in the static initializer.
     */
    public String getDescription() {
        return WebServiceMethodExitCallInterceptor.description;
    }
    
    private static final String name;
    private static final String description;
    
    static {
        description = decodeString("");
        name = decodeString("");
    }
    
    // Reverses the XOR encoding of the string constants.
    private static String decodeString(final String s) {
        final char[] chars = s.toCharArray();
        // The key depends on the index modulo 5, so positions 0, 5, 10 and so on share the first
        // key.
        for (int i = 0; i < chars.length; ++i) {
            int key;
            switch (i % 5) {
                case 0: {
                    key = 64;
                    break;
                }
                case 1: {
                    key = 78;
                    break;
                }
                case 2: {
                    key = 9;
                    break;
                }
                case 3: {
                    key = 107;
                    break;
                }
                default: {
                    key = 110;
                    break;
                }
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
