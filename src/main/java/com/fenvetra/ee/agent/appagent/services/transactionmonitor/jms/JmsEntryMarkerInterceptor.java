/*
 * Marks the outermost JMS entry on the current flow of work. The begin hook sets the transaction
 * monitor's entry-point flag and returns Boolean.TRUE only if the flag was clear, so nested calls
 * get null state. The end hook acts only on non-null state, meaning the call that set the flag. It
 * clears the flag and ends any external transaction through the ITransactionDemarcator from
 * AgentDelegate. It then runs the monitor's cleanup at DEBUG level. shouldCallOnMethodEnd returns
 * true so the end hook is requested for every call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.appdynamics.apm.appagent.api.AgentDelegate;
import com.appdynamics.apm.appagent.api.ITransactionDemarcator;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry.Id;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.util.org.apache.log4j.Level;
import com.fenvetra.util.org.apache.log4j.Logger;

public class JmsEntryMarkerInterceptor extends AbstractInterceptor {
    private static final Logger log = Logger.getLogger(decrypt(toChars("")));

    public Object onMethodBeginTracked(Object instance, String instanceClassName, String methodName, Object[] params, int startMarkerIndex) {

        // Already inside an entry point: return null so the matching end call does nothing.
        if (TransactionMonitorAgentService.getTransactionMonitor().getEntryState().isEntryPoint()) {
            return null;
        }

        // The flag set here stays set until the end hook of this same call clears it.
        TransactionMonitorAgentService.getTransactionMonitor().getEntryState().setEntryPoint(true);
        return Boolean.TRUE;
    }

    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    public void onMethodEndTracked(Object instance, Object returnValue, String instanceClassName, String methodName, Object[] params, Throwable thrown, Object state, int startMarkerIndex) {
        boolean flowFlag = AgentFlags.flowFlag;
        // Only the outer call that set the entry-point flag arrives here with non-null state.
        if (state != null) {
            TransactionMonitor transactionMonitor = TransactionMonitorAgentService.getTransactionMonitor();

            TransactionContext2 transactionContext = transactionMonitor.getTransactionContext();
            // The flag is cleared before any demarcation, so even the early returns below leave it
            // reset.
            transactionMonitor.getEntryState().setEntryPoint(false);

            if (transactionContext.getExternalTransaction() != null) {
                ITransactionDemarcator transactionDemarcator = AgentDelegate.getTransactionDemarcator();
                // With no demarcator available, it logs at debug and returns without running
                // cleanup.
                if (transactionDemarcator == null) {
                    log.debug(strings[2]);
                    return;
                }
                // A continuing request ends its continuing transaction; otherwise the originating
                // one is ended. When flowFlag is true, a continuing request ends both.
                if (transactionContext.getExternalTransaction().isContinuingRequest()) {
                    transactionDemarcator.endContinuingTransactionAndRemoveCurrentThread();

                    if (flowFlag) {
                        transactionDemarcator.endOriginatingTransactionAndRemoveCurrentThread();
                    }
                } else {
                    transactionDemarcator.endOriginatingTransactionAndRemoveCurrentThread();
                }
                // After an external transaction has been ended, cleanup runs only if flowFlag is
                // true. Without an external transaction, cleanup always runs.
                if (!flowFlag) {
                    return;
                }
            }
            transactionMonitor.cleanup(log, Level.DEBUG);
        }
    }

    public int getInterceptorId() {
        return Id.JMSEntryMarkerInterceptor.ordinal();
    }

    /**
     * Entries 0 and 1 are the name and description; entry 2 is the debug message for a missing
     * demarcator.
     */
    private final static String[] strings = new String[]{
            decrypt(toChars(""))
            , decrypt(toChars(""))
            , decrypt(toChars(""))};

    public String getName() {
        return strings[0];
    }

    public String getDescription() {
        return strings[1];
    }

    private static char[] toChars(String s) {
        char[] buf = s.toCharArray();
        // A one-character input gets an extra XOR with 'B' before decrypt; longer inputs are
        // unchanged.
        if (buf.length == 1) buf[0] ^= 'B';
        return buf;
    }

    // decodes an obfuscated string constant
    private static String decrypt(char[] buf) {
        for (int i = 0, l = buf.length; i < l; i++) {
            char c = buf[i];
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 127;
                    break;
                case 1:
                    mask = 3;
                    break;
                case 2:
                    mask = 41;
                    break;
                case 3:
                    mask = 122;
                    break;
                default:
                    mask = 66;
                    break;
            }
            buf[i] = (char) (c ^ mask);
        }
        return new String(buf).intern();
    }
}
