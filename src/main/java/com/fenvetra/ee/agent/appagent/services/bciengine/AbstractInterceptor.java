package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.Interceptor;

/**
 * Base of the agent's interceptors: begin is called at method entry and returns the state
 * that end receives at each exit, with the return value or the throwable.
 */
public abstract class AbstractInterceptor extends AMethodInterceptor implements Interceptor {

    public abstract Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int siteId);

    public abstract void onMethodEndTracked(Object invokedObject, Object returnValue, String className, String methodName, Object[] paramValues, Throwable thrown, Object state, int siteId);

    /**
     * The transformer that instruments the methods bound to this interceptor with direct calls to
     * the hotspot entry points; null for the begin and end dispatch.
     */
    public InlineTransformer getInlineTransformer() {
        return null;
    }

    /**
     * Whether the inline transformer instruments the method, given its negated transformation id,
     * its first line (-1 when unknown) and the hashes of its descriptor.
     */
    public boolean shouldTransformationOccur(int opCode, int lineNumber, long hash1, long hash2,
                                             String className, String methodName, String descriptor) {
        return true;
    }
}
