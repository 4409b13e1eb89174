/*
 * Reports the class name of each instrumented statement method on entry to the listener currently
 * set. StatementListener, for example, hands that name to the rule manager. Only the begin hook
 * does any work, because the end hook is switched off.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.dynamic;

import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.RegistryEditor;

/**
 * A statement discovery interceptor: tells its listener of the class whose statement method
 * begins.
 */
public abstract class AbstractEUMInterceptor extends AbstractInterceptor {

    /**
     * Volatile, so a listener set on one thread is seen by the instrumented threads. Until one is
     * set, entries are ignored.
     */
    private volatile StatementListener listener;

    void setListener(StatementListener listener) {
        this.listener = listener;
    }

    static RegistryEditor openEditor() {
        return new RegistryEditor();
    }

    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int siteId) {
        // The listener is read once, so a concurrent change cannot null it between the check and
        // the call.
        StatementListener current = listener;
        if (current != null) {
            current.classSeen(className);
        }
        return null;
    }

    public void onMethodEndTracked(Object invokedObject, Object returnValue, String className, String methodName, Object[] paramValues,
                                   Throwable thrown, Object state, int siteId) {
    }

    public boolean shouldCallOnMethodEnd() {
        return false;
    }
}
