/*
 * Bytecode interceptor that, while the self-service identity is in fallback mode, makes each
 * intercepted call block in waitForTurn on its target object at method entry. Outside fallback
 * mode, or when the runtime has no identity, the call proceeds at once. Only the begin callback is
 * used, and it returns null. The id comes from the SelfServiceSocketListenerInterceptor registry
 * ordinal. Logger name, name and description are decoded at class load through xorChars and then
 * decode.
 */
package com.fenvetra.ee.agent.appagent.kernel.selfservice;

import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Interceptor class of the self service feature. In fallback mode the intercepted call waits for its turn.
 */
public class SocketListenerInterceptor extends AbstractInterceptor {

    private static final Logger logger = Logger.getLogger(decode(xorChars("")));
    private static final int interceptorId;
    private static final String interceptorName = decode(xorChars(""));
    private static final String interceptorDescription = decode(xorChars(""));;

    static{
      // Being an enum ordinal, this id shifts if the registry's Id constants are reordered.
      interceptorId = FastInterceptorClassRegistry.Id.SelfServiceSocketListenerInterceptor.ordinal();
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        // Returning false means no end callback is requested, which is why onMethodEndTracked has
        // an empty body.
        return false;
    }

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    public String getName() {
        return interceptorName;
    }

    @Override
    public String getDescription() {
        return interceptorDescription;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedOn, String methodName, String methodDescriptor, Object[] params, int sequenceNumber) {

        // The cast expects a SelfServiceIdentity; with no identity the intercepted call is not
        // delayed.
        SelfServiceIdentity runtimeIdentity = (SelfServiceIdentity) JavaAgent.getRuntime().getSelfServiceIdentity();

        if (runtimeIdentity != null && runtimeIdentity.isFallback()) {
            // This runs on the calling thread, so that thread does not continue into the
            // intercepted method until waitForTurn returns.
            runtimeIdentity.waitForTurn(invokedOn);
        }

        return null;
    }

    @Override
    public void onMethodEndTracked(Object invokedOn, Object returnValue, String methodName, String methodDescriptor, Object[] params, Throwable thrownException, Object threadLocal, int sequenceNumber) {
        // not called
    }

    // strings are stored XOR-encoded
    private static char[] xorChars(String s) {
        // A one-character input is XORed with a fixed key; any other length passes through
        // untouched.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x50;
        }
        return chars;
    }

    private static String decode(char[] chars) {
        // Each character is XORed in place with a key picked by index mod 5, so index 5 reuses the
        // key of index 0, and the result is interned.
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 26;
                    break;
                case 1:
                    key = 28;
                    break;
                case 2:
                    key = 88;
                    break;
                case 3:
                    key = 116;
                    break;
                default:
                    key = 80;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
