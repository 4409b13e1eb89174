/*
 * Moves state saved on the current transaction context onto a returned Play response. The begin
 * hook does nothing. The end hook acts only when EUM is active. It takes the context's exit call
 * data as a PlayResponseState, empties that slot, and has RequestParamsHolder push the saved
 * params onto the result. No context, or no saved state, means nothing is pushed.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.RequestParamsHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EumConfigManager;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Pushes the state held on the current context onto the returned response when EUM is active.
 */
public class PlayResponseTrackingInterceptor extends AbstractInterceptor {

    private final static String interceptorName = xorToString(toXorChars(""));

    private final static String interceptorDescription = xorToString(toXorChars(""));

    /**
     * Ordinal of the registry enum constant, so reordering that enum changes this id.
     */
    private final static int interceptorId = FastInterceptorClassRegistry.Id.PlayResponseInterceptor.ordinal();

    private static final Logger log =
            Logger.getLogger(xorToString(toXorChars("")));

    /**
     * Fetched when the interceptor is built; used at each method end to find the current context.
     */
    private final TransactionMonitor transactionMonitor = TransactionMonitorAgentService.getTransactionMonitor();

    /**
     * The begin hook needs no arguments because it does nothing.
     */
    public boolean shouldPassParamsToOnMethodBegin() {

        return false;
    }

    @Override
    public Object onMethodBeginTracked(Object objectInstance, String className, String methodName, Object[] params, int codeLocation) {
        return null;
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
    public void onMethodEndTracked(Object objectInstance, Object returnValue,
                                   String className, String methodName, Object[] params, Throwable exception,
                                   Object result, int codeLocation) {
        // only push the context state when EUM is active
        if (EumConfigManager.getInstance().isEumActive()) {
            // Looked up only when EUM is active, even if the context turns out to be null.
            RequestParamsHolder paramsHolder = RequestParamsHolder.getInstance();
            TransactionContext4 context = transactionMonitor.getCurrentContext();
            if (context != null) {
                // The cast assumes that the context's exit call data, when set, is a
                // PlayResponseState; any other ExitCallData type throws ClassCastException here.
                PlayResponseState stateContext =
                        (PlayResponseState) context.getExitCallData();
                // Cleared before the null check, so this one response consumes the state and the
                // slot is emptied even when nothing was held.
                context.setExitCallData((ExitCallData) null);
                if (stateContext != null) {
                    // The response passed in as result is the push target for the saved params.
                    paramsHolder.pushToTarget(stateContext.getParams(), result);
                }
            }
        }
    }

    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    /**
     * Asks the engine to supply the return value to the end hook.
     */
    public boolean shouldPassReturnValueToOnMethodEnd() {
        return true;
    }

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    /**
     * Turns the string into chars, flipping the only char of a one-char string.
     */
    private static char[] toXorChars(String s) {
        // toCharArray gives a fresh array for xorToString to change in place. A one-char input is
        // first XORed with a space.
        char[] data = s.toCharArray();
        if (data.length == 1) {
            data[0] ^= ' ';
        }
        return data;
    }

    private static String xorToString(char[] data) {
        // The key cycles with the position modulo 5. For example, index 5 uses case 0 again, key
        // 26, and index 8 uses key 77.
        for (int i = 0, j = data.length; i < j; ++i) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 26;
                    break;
                case 1:
                    key = 38;
                    break;
                case 2:
                    key = 5;
                    break;
                case 3:
                    key = 77;
                    break;
                default:
                    key = 32;
                    break;
            }
            data[i] ^= key;
        }
        return new String(data).intern();
    }
}
