package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;

/**
 * Base of the socket and socket-channel interceptors: after each intercepted call that returned
 * normally, it hands the stream, channel or socket to the network monitor's recorder as a send or
 * a receive.
 */
public abstract class BaseInterceptor extends AbstractInterceptor {

    public String getName() {
        return getClass().getSimpleName();
    }

    public String getDescription() {
        return getName();
    }

    /** True when the intercepted call sends data, false when it receives. */
    protected abstract boolean isSend();

    /** The object that holds the socket: the invoked stream or channel, unless a subclass says otherwise. */
    protected Object getSocketHolder(Object invokedObject, Object returnValue) {
        return invokedObject;
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int siteId) {
        return null;
    }

    @Override
    public void onMethodEndTracked(Object invokedObject, Object returnValue, String className, String methodName, Object[] paramValues, Throwable thrown, Object state, int siteId) {
        if (thrown != null) {
            return;
        }
        NetworkTransactionMonitor monitor = TransactionMonitorAgentService.getTransactionMonitor().getNetworkMonitor();
        if (monitor == null || !monitor.isEnabled() || !(monitor.getCollector() instanceof SocketConnectionRecorder)) {
            return;
        }
        SocketConnectionRecorder recorder = (SocketConnectionRecorder) monitor.getCollector();
        Object holder = getSocketHolder(invokedObject, returnValue);
        String descriptor = className + '.' + methodName;
        if (isSend()) {
            recorder.logSend(holder, descriptor);
        } else {
            recorder.logReceive(holder, descriptor);
        }
    }
}
