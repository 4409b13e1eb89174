/*
 * Interceptor that does nothing at method entry; at method exit it may forward the call data to
 * InvocationDataDispatcher with the shared MonitorCallback. On exit it returns early if the
 * account profile disables data collectors or if the current monitor has no invocation context.
 * Otherwise it records the method end while snapshotting, then dispatches only if the context
 * settings are enabled and the invocation context is monitored. The should* methods ask the engine
 * for parameters, the end hook and return values, all of which the exit path uses.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.config.xml.AppAgentConfiguration;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.controller.api.dto.AccountProfile;
import com.fenvetra.util.org.apache.log4j.Logger;

public class TransactionMonitoringInterceptor extends AbstractInterceptor {
    public static final String interceptorName
            = fromXorChars(toXorChars(""));
    private static final String interceptorDescription
            = fromXorChars(toXorChars(""));
    /**
     * A single callback instance is shared by every dispatch from every interceptor instance.
     */
    public static final MonitorCallback monitorCallback = new MonitorCallback();
    private static Logger log = Logger.getLogger(fromXorChars(toXorChars("")));

    private static final String[] strings
            = {
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars(""))
    };


    /**
     * Returns null as the entry state; the exit method ignores its state argument, so nothing is
     * carried from entry to exit.
     */
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int methodId) {
        return null;
    }

    public void onMethodEndTracked(Object invokedObject, Object returnValue, String className, String methodName, Object[] paramValues, Throwable thrown, Object state, int methodId) {
        AccountProfile accountProfile = AppAgentConfiguration.getAccountProfile();

        // A missing profile does not block collection; only a present profile with data collectors
        // off stops the exit handling.
        if (accountProfile != null && !accountProfile.isDataCollectorsEnabled())
            return;

        TransactionMonitor transactionMonitorSession = TransactionMonitorAgentService.getTransactionMonitor();
        TransactionContext2 ctx = transactionMonitorSession.getTransactionContext();

        final TransactionContext4 invocationContext2 = transactionMonitorSession.getInvocationContext();

        if (invocationContext2 == null)
            return;

        // Snapshot recording comes before the enabled and monitored test, so a snapshotting
        // context gets the end record even when no event is dispatched.
        if (invocationContext2.isSnapshotting()) {
            invocationContext2.recordEnd(invokedObject, className, methodName, paramValues, thrown, returnValue, methodId);
        }

        // The guard keeps the string building and the extra isMonitored call off the path unless
        // debug logging is on.
        if (log.isDebugEnabled()) {
            log.debug(strings[1] + ctx.getSettings().isEnabled() + strings[0] +
                    transactionMonitorSession.isMonitored(invocationContext2));
        }

        // Both conditions must hold; isMonitored is evaluated again here rather than reused from
        // the log line.
        boolean propagateEvent = ctx
                .getSettings().isEnabled() && transactionMonitorSession.isMonitored(invocationContext2);

        if (propagateEvent) {
            InvocationDataDispatcher.dispatch(monitorCallback, invokedObject, className, methodName, paramValues, thrown, returnValue, methodId);
        }
    }

    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    public boolean shouldPassReturnValueToOnMethodEnd() {
        return true;
    }

    public String getName() {
        return interceptorName;
    }

    public String getDescription() {
        return interceptorDescription;
    }

    public int getInterceptorId() {
        return FastInterceptorClassRegistry.getTransactionMonitoringInterceptorId();
    }

    /**
     * Only a one-character input is altered, by XOR with 3; longer or empty input is returned
     * unchanged.
     */
    private static char[] toXorChars(String plainText) {
        char[] k = plainText.toCharArray();
        if (k.length == 1) {
            k[0] = (char) (k[0] ^ 3);
        }
        return k;
    }

    /**
     * Each character is XORed in place with the key for its position modulo 5 (3, 20, 29, 12, 3),
     * so positions 0 and 4 share a key, and the result is interned.
     */
    private static String fromXorChars(char[] codedText) {
        for (int i = 0; i < codedText.length; i++) {
            switch (i % 5) {
                case 0:
                    codedText[i] = (char) (codedText[i] ^ 3);
                    break;
                case 1:
                    codedText[i] = (char) (codedText[i] ^ 20);
                    break;
                case 2:
                    codedText[i] = (char) (codedText[i] ^ 29);
                    break;
                case 3:
                    codedText[i] = (char) (codedText[i] ^ 12);
                    break;
                default:
                    codedText[i] = (char) (codedText[i] ^ 3);
                    break;
            }
        }
        return new String(codedText).intern();
    }
}
