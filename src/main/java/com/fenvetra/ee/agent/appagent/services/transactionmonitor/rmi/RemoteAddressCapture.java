package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;

public class RemoteAddressCapture extends RmiExitCallInterceptor
{
    static Logger logger;
    
    private static final String name;
    private static final String description;
    private static final String declaringMethodName;
    private static final String invokeMethodName;
    private static final String targetFieldName;
    private static final String delegateFieldName;
    private static final String unusedName;
    private static final String addressFieldName;
    private static final String getterName;
    private static final String fallbackName;
    private static final String[] strings;
    
    @Override
    protected boolean isSnapshotEligible() {
        return false;
    }
    
    @Override
    protected void startSnapshot(final MethodExecutionEnvironment env, final TransactionContext4 context) {
        throw new UnsupportedOperationException(RemoteAddressCapture.strings[0]);
    }
    
    @Override
    protected String resolveTarget(final MethodExecutionEnvironment env) {
        try {
            final Object paramMap = env.getParamValues()[0];
            final Object methodObject = ReflectionUtil.getFieldValue(paramMap, RemoteAddressCapture.declaringMethodName);
            final Method method = (Method)methodObject;
            final String className = method.getDeclaringClass().getSimpleName();
            return className + "" + method.getName();
        }
        catch (ReflectionException2 e) {
            if (!e.isSuppressed()) {
                RemoteAddressCapture.logger.error(RemoteAddressCapture.strings[9], (Throwable)e);
            }
            return RemoteAddressCapture.fallbackName;
        }
    }
    
    @Override
    protected RmiServiceKey createEndpoint(final MethodExecutionEnvironment env) {
        RemoteAddressCapture.logger.debug(RemoteAddressCapture.strings[5]);
        RmiServiceKey result = RmiServiceKey.DEFAULT;
        try {
            final InetSocketAddress remoteAddress = this.getRemoteAddress(env);
            if (remoteAddress != null) {
                final String destination = remoteAddress.getHostName();
                final String port = String.valueOf(remoteAddress.getPort());
                result = new RmiServiceKey(destination, port, RemoteAddressCapture.strings[6]);
                RemoteAddressCapture.logger.debug(RemoteAddressCapture.strings[7]);
                if (AgentFlags.branchFlag == 0) {
                    return result;
                }
            }
            RemoteAddressCapture.logger.debug(RemoteAddressCapture.strings[8]);
        }
        catch (ReflectionException2 e) {
            if (!e.isSuppressed()) {
                RemoteAddressCapture.logger.error("", (Throwable)e);
            }
        }
        catch (ClassCastException e2) {
            RemoteAddressCapture.logger.error((Object)e2);
        }
        return result;
    }
    
    private InetSocketAddress getRemoteAddress(final MethodExecutionEnvironment env) throws ReflectionException2 {
        final boolean isDebugEnabled = RemoteAddressCapture.logger.isDebugEnabled();
        final Object rmiServer = this.resolveEndpoint(env);
        if (isDebugEnabled) {
            RemoteAddressCapture.logger.debug(RemoteAddressCapture.strings[2] + rmiServer.getClass().getName());
        }
        final Object netServer = this.getDelegate(rmiServer);
        if (isDebugEnabled) {
            RemoteAddressCapture.logger.debug(RemoteAddressCapture.strings[1] + netServer.getClass().getName());
        }
        final Object socketHolder = this.getSocketHolder(netServer);
        if (isDebugEnabled) {
            RemoteAddressCapture.logger.debug(RemoteAddressCapture.strings[4] + socketHolder.getClass().getName());
        }
        final Object socket = this.getDelegate(socketHolder);
        if (isDebugEnabled) {
            RemoteAddressCapture.logger.debug(RemoteAddressCapture.strings[3] + socket.getClass().getName());
        }
        final InetSocketAddress address = (InetSocketAddress)ReflectionUtil.getFieldValue(socket, RemoteAddressCapture.addressFieldName);
        return address;
    }
    
    private Object getDelegate(final Object rmiServer) throws ReflectionException2 {
        final Class rmiServerClass = rmiServer.getClass();
        final Object rsDelegate = ReflectionUtil.invokeMethod(rmiServerClass, rmiServer, RemoteAddressCapture.delegateFieldName, ReflectionFlags.NO_PARAMETER_TYPES, ReflectionFlags.NO_ARGUMENTS);
        return rsDelegate;
    }
    
    private Object getSocketHolder(final Object netServer) throws ReflectionException2 {
        final Object socketHolder = ReflectionUtil.getValue(netServer, RemoteAddressCapture.getterName);
        return socketHolder;
    }
    
    private Object resolveEndpoint(final MethodExecutionEnvironment env) throws ReflectionException2 {
        final Object object = this.getParamTarget(env);
        final Class paramTargetType = object.getClass();
        final Class[] paramTypes = { paramTargetType };
        final Object[] paramValues = { object };
        return ReflectionUtil.invokeMethod(env.getInvokedObject().getClass(), env.getInvokedObject(), RemoteAddressCapture.invokeMethodName, paramTypes, paramValues);
    }
    
    private Object getParamTarget(final MethodExecutionEnvironment env) throws ReflectionException2 {
        final Object[] paramValues = env.getParamValues();
        final Object paramMap = paramValues[1];
        final Object methodObject = ReflectionUtil.getFieldValue(paramMap, RemoteAddressCapture.targetFieldName);
        return methodObject;
    }
    
    @Override
    public String getName() {
        return RemoteAddressCapture.name;
    }
    
    public String getDescription() {
        return RemoteAddressCapture.description;
    }
    
    static {
        final String[] table = new String[10];
        declaringMethodName = decodeString(decodeChars(""));
        invokeMethodName = decodeString(decodeChars(""));
        description = decodeString(decodeChars(""));
        delegateFieldName = decodeString(decodeChars(""));
        getterName = decodeString(decodeChars(""));
        fallbackName = decodeString(decodeChars(""));
        unusedName = decodeString(decodeChars(""));
        targetFieldName = decodeString(decodeChars(""));
        addressFieldName = decodeString(decodeChars(""));
        name = decodeString(decodeChars(""));
        table[0] = decodeString(decodeChars(""));
        table[1] = decodeString(decodeChars(""));
        table[2] = decodeString(decodeChars(""));
        table[3] = decodeString(decodeChars(""));
        table[4] = decodeString(decodeChars(""));
        table[5] = decodeString(decodeChars(""));
        table[6] = decodeString(decodeChars(""));
        table[7] = decodeString(decodeChars(""));
        table[8] = decodeString(decodeChars(""));
        table[9] = decodeString(decodeChars(""));
        strings = table;
        RemoteAddressCapture.logger = Logger.getLogger(decodeString(decodeChars("")));
    }
    
    private static char[] decodeChars(final String str) {
        final char[] chars = str.toCharArray();
        if (chars.length == 1) {
            final char[] array = chars;
            final int n = 0;
            array[n] ^= 'l';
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
            array[n] ^= (char)((i % 5 == 0) ? '-' : ((i % 5 == 1) ? '\u0001' : ((i % 5 == 2) ? 'S' : ((i % 5 == 3) ? 'Z' : 'l'))));
            ++i;
            len = decoded.length;
        }
        return new String(decoded).intern();
    }
}
