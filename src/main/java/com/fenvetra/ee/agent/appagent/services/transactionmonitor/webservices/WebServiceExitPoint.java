/*
 * Web-service exit interceptor that builds a WebServiceRequestInfo2 call context from the method
 * execution environment and wraps it in a WebServiceFallbackExitCall. Its name and description are
 * constants set in the static initializer.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallMatch;

public class WebServiceExitPoint extends AbstractExitCallInterceptor {
    public WebServiceExitPoint() {
    }

    @Override
    protected CallContext createCallContext(MethodExecutionEnvironment env) {
        // Returns null when the environment has no invoked object, so no call context is built in
        // that case.
        if (env.getInvokedObject() == null)
            return null;
        else
            return new WebServiceRequestInfo2(env);
    }

    @Override
    protected ExitCallMatch createExitCall(MethodExecutionEnvironment env, CallContext data) {
        // Always creates the fallback exit call, whatever context is passed in.
        return new WebServiceFallbackExitCall(env, data);
    }

    @Override
    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    private static final String name;
    private static final String description;


    // Reverses the XOR masking of an embedded string.
    private static String decode(char[] c) {
        int n = c.length;
        char[] c2 = c;
        for (int i = 0; n > i; ++i) {
            int n2 = i;
            char[] c3 = c2;
            int n3 = n2;
            char c4 = c3[n3];
            int key;
            // The key cycles every five characters: index 4 uses 86, and so does index 9, since 9
            // % 5 is 4.
            switch (i % 5) {
                case 0: {
                    key = 103;
                    break;
                }
                case 1: {
                    key = 114;
                    break;
                }
                case 2: {
                    key = 53;
                    break;
                }
                case 3: {
                    key = 92;
                    break;
                }
                default: {
                    key = 86;
                }
            }
            c3[n3] = (char) (c4 ^ key);
        }
        return new String(c2).intern();
    }

    static {
        // Decoded straight from the character array, with no single-character unmask step before
        // it.
        name = WebServiceExitPoint.decode("".toCharArray());
        description = WebServiceExitPoint.decode("".toCharArray());

    }
}
