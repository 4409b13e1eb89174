/*
 * Bytecode interceptor that acts only while the runtime's self-service identity is in fallback
 * mode. It then reads the address passed as the first argument of the intercepted call and records
 * that port against the target object through registerPending. It requests only the begin
 * callback, with parameters, and returns null as its tracking value. Its id is the ordinal of the
 * SelfServiceSocketBindInterceptor registry entry. Its logger name, display name and description
 * are decoded once at class load by passing each stored string through xorChars and then decode.
 */
package com.fenvetra.ee.agent.appagent.kernel.selfservice;

import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

/**
 * Interceptor class of the self service feature. In fallback mode it registers the port a socket is bound to.
 */
public class SocketBindInterceptor extends AbstractInterceptor {

    private static final Logger logger = Logger.getLogger(decode(xorChars("")));
    private static final int interceptorId;
    private static final String interceptorName = decode(xorChars(""));
    private static final String interceptorDescription = decode(xorChars(""));

    static{
        // The id is an enum ordinal, so reordering the registry's Id constants changes the value
        // getInterceptorId returns.
        interceptorId = FastInterceptorClassRegistry.Id.SelfServiceSocketBindInterceptor.ordinal();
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
    public boolean shouldCallOnMethodEnd() {
        // No end callback is requested because the port is captured entirely on entry.
        return false;
    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        // Parameters must be passed, since onMethodBeginTracked reads params[0].
        return true;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedOn, String methodName, String methodDescriptor, Object[] params, int sequenceNumber) {

        // The cast expects the runtime's identity to be a SelfServiceIdentity; a null identity
        // leaves the call untouched.
        SelfServiceIdentity runtimeIdentity = (SelfServiceIdentity) JavaAgent.getRuntime().getSelfServiceIdentity();

        if (runtimeIdentity != null && runtimeIdentity.isFallback()) {
            // A null first argument passes this cast but fails the instanceof test below, so
            // nothing is registered; a non-SocketAddress argument throws ClassCastException.
            SocketAddress socketAddress = (SocketAddress) params[0];
            if (socketAddress instanceof InetSocketAddress) {
                // getPort returns the port held in the address, which is 0 when the caller leaves
                // the choice to the system.
                int port = ((InetSocketAddress) socketAddress).getPort();
                // Records the intercepted object together with its port on the shared identity.
                runtimeIdentity.registerPending(invokedOn, port);
            }
        }

        return null;
    }

    @Override
    public void onMethodEndTracked(Object invokedOn, Object returnValue, String methodName, String methodDescriptor, Object[] params, Throwable thrownException, Object threadLocal, int sequenceNumber) {
        // do nothing
    }

    // strings are stored XOR-encoded
    private static char[] xorChars(String s) {
        // Only a one-character input is changed here, by XOR with a fixed key; longer inputs reach
        // decode unchanged.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 6;
        }
        return chars;
    }

    private static String decode(char[] chars) {
        // XORs the array in place with five keys repeating by index mod 5, then interns the result
        // so equal decoded strings share one instance.
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 58;
                    break;
                case 1:
                    key = 1;
                    break;
                case 2:
                    key = 111;
                    break;
                case 3:
                    key = 23;
                    break;
                default:
                    key = 6;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
