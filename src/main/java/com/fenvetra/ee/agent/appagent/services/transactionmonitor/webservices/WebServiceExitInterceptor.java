/*
 * Turns intercepted web service client calls into exit calls. createCallContext builds a
 * WebServiceCallContext from the execution environment, and createExitCall hands that context and
 * the environment to a ReflectiveInvoker. The name and description are produced once in the static
 * block by a position-keyed XOR over their characters.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallMatch;

public class WebServiceExitInterceptor extends AbstractExitCallInterceptor {

    private static final String name;
    private static final String description;

    static {
        char chars[] = "".toCharArray();
        int l = chars.length;

        // Each character is XORed with a key picked by its position modulo 5: 5, 119, 62, 60, and
        // the default 60 at position 4. The second loop below repeats this for the description.
        for (int i = 0; l > i; ++i) {
            int j = 60;

            switch (i % 5) {
                case 0:
                    j = 5;
                    break;
                case 1:
                    j = 119;
                    break;
                case 2:
                    j = 62;
                    break;
                case 3:
                    j = 60;
            }

            chars[i] = (char) (chars[i] ^ j);
        }

        char nameChars[] = chars;
        String s = (new String(nameChars)).intern();
        l = nameChars.length;
        name = s;
        char chars2[] = "".toCharArray();
        int l2 = chars2.length;

        for (int i2 = 0; l2 > i2; ++i2) {
            int j2 = 60;

            switch (i2 % 5) {
                case 0:
                    j2 = 5;
                    break;
                case 1:
                    j2 = 119;
                    break;
                case 2:
                    j2 = 62;
                    break;
                case 3:
                    j2 = 60;
            }

            chars2[i2] = (char) (chars2[i2] ^ j2);
        }

        char descriptionChars[] = chars2;
        String s2 = (new String(descriptionChars)).intern();
        l2 = descriptionChars.length;
        description = s2;
    }

    @Override
    protected CallContext createCallContext(MethodExecutionEnvironment ctx) {
        // A call without an invoked object, such as a static method, gets no context, and null is
        // returned instead.
        if (ctx.getInvokedObject() == null) {
            return null;
        } else {
            return new WebServiceCallContext(ctx);
        }
    }

    @Override
    protected ExitCallMatch createExitCall(MethodExecutionEnvironment ctx, CallContext callData) {
        // Whatever createCallContext produced for this call is passed through unchanged as
        // callData.
        ExitCallMatch exitCall = new ReflectiveInvoker(ctx, callData);
        return exitCall;

    }

    @Override
    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
