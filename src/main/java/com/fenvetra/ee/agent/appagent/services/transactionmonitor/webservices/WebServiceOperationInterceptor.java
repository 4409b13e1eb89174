/*
 * Fills in the two factory hooks of AbstractExitCallInterceptor: the call context is a
 * WebServiceRequestInfo3 built from the execution environment, and the exit call is a
 * SoapOperationNameInterceptor built from the environment plus a given context. The name and
 * description are decoded once in the static initializer.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallMatch;

public class WebServiceOperationInterceptor extends AbstractExitCallInterceptor {
    @Override
    protected CallContext createCallContext(final MethodExecutionEnvironment env) {
        final Object invokedObject = env.getInvokedObject();
        // Returns null instead of a context when the environment reports no invoked object.
        return (invokedObject == null) ? null : new WebServiceRequestInfo3(env);
    }
    
    @Override
    protected ExitCallMatch createExitCall(final MethodExecutionEnvironment env, final CallContext info) {
        // Creates a new exit call on every invocation, built from the environment and whatever
        // context is passed in.
        return new SoapOperationNameInterceptor(env, info);
    }
    
    @Override
    public String getName() {
        return WebServiceOperationInterceptor.name;
    }
    
    public String getDescription() {
        return WebServiceOperationInterceptor.description;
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
        // The key depends on the index modulo 5; for example, index 6 gives 6 % 5 = 1 and uses the
        // second key.
        for (int i = 0; i < chars.length; ++i) {
            int key;
            switch (i % 5) {
                case 0: {
                    key = 35;
                    break;
                }
                case 1: {
                    key = 26;
                    break;
                }
                case 2: {
                    key = 106;
                    break;
                }
                case 3: {
                    key = 90;
                    break;
                }
                default: {
                    key = 70;
                    break;
                }
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
