/*
 * Describes an RMI exit call from two sources. resolveTarget names the call from the Method passed
 * as the fourth argument. createEndpoint follows reflected fields from the invoked object down to
 * a java.net.Socket and keys the endpoint by that socket's host name and port. Snapshots are off,
 * startSnapshot only throws, and a reflection failure in createEndpoint is logged unless
 * suppressed and yields null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.reflect.Method;
import java.net.Socket;

public class SocketInfoCapture extends RmiExitCallInterceptor
{
    private static final Logger logger;
    /**
     * Two names that getValueByPath follows, in order, from the object read off the invoked
     * object.
     */
    private static final String[] socketParamTypes;
    private static final String socketFieldName;
    private static final String outputType;
    private static final String description;
    private static final String[] strings;
    
    @Override
    protected String resolveTarget(final MethodExecutionEnvironment env) {
        // The flag is read once at entry, so only its value at this point decides whether the
        // counter moves.
        final int flag = AgentFlags.countFlag;
        // Expects at least four arguments with a Method at index 3; neither condition is checked.
        final Object theInterceptedMethod = env.getParamValues()[3];
        final Method method = (Method)theInterceptedMethod;
        // Example: a method bar declared in Foo gives "Foo.bar". The 32 is only the starting
        // capacity and grows as needed.
        final StringBuilder sb = new StringBuilder(32);
        sb.append(method.getDeclaringClass().getSimpleName()).append('.').append(method.getName());
        final String finalTarget = sb.toString();
        if (flag != 0) {
            int count = AgentFlags.counter;
            ++count;
            AgentFlags.counter = count;
        }
        return finalTarget;
    }
    
    @Override
    protected RmiServiceKey createEndpoint(final MethodExecutionEnvironment env) {
        final Object theInterceptedObject = env.getInvokedObject();
        try {
            final Object theSocketObject = ReflectionUtil.getValue(theInterceptedObject, SocketInfoCapture.socketFieldName);
            final Socket socket = (Socket)ReflectionUtil.getValueByPath(theSocketObject, SocketInfoCapture.socketParamTypes);
            // getHostName may do a reverse lookup when the address was built from a bare IP.
            final String destination = socket.getInetAddress().getHostName();
            // An unconnected socket reports port 0, which becomes "0".
            final String port = Integer.toString(socket.getPort());
            return new RmiServiceKey(destination, port, SocketInfoCapture.outputType);
        }
        catch (ReflectionException2 e) {
            if (!e.isSuppressed()) {
                SocketInfoCapture.logger.error(SocketInfoCapture.strings[1], (Throwable)e);
            }
            return null;
        }
    }
    
    @Override
    protected boolean isSnapshotEligible() {
        // Paired with startSnapshot below, which only throws.
        return false;
    }
    
    @Override
    protected void startSnapshot(final MethodExecutionEnvironment env, final TransactionContext4 context) {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public String getName() {
        // The same string also names the logger in the static initializer.
        return SocketInfoCapture.strings[0];
    }
    
    public String getDescription() {
        return SocketInfoCapture.description;
    }
    
    static {
        final String[] table = new String[2];
        outputType = decodeString(decodeChars(""));
        socketFieldName = decodeString(decodeChars(""));
        description = decodeString(decodeChars(""));
        table[0] = decodeString(decodeChars(""));
        table[1] = decodeString(decodeChars(""));
        strings = table;
        // This depends on table[0] being filled first; run earlier, it would pass null to
        // getLogger.
        logger = Logger.getLogger(strings[0]);
        socketParamTypes = new String[] { decodeString(decodeChars("")), decodeString(decodeChars("")) };
    }
    
    private static char[] decodeChars(final String str) {
        final char[] chars = str.toCharArray();
        if (chars.length == 1) {
            final char[] array = chars;
            final int n = 0;
            array[n] ^= '\u0015';
        }
        return chars;
    }
    
    // Decodes an encoded string constant with a repeating five-char XOR key
    private static String decodeString(final char[] decoded) {
        int len = decoded.length;
        int i = 0;
        while (i < len) {
            final char[] array = decoded;
            final int n = i;
            array[n] ^= (char)((i % 5 == 0) ? '*' : ((i % 5 == 1) ? 'U' : ((i % 5 == 2) ? '$' : ((i % 5 == 3) ? ',' : '\u0015'))));
            ++i;
            len = decoded.length;
        }
        return new String(decoded).intern();
    }
}
