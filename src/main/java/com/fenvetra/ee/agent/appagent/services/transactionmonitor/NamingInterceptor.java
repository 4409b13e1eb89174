/*
 * Intercepts a naming-manager call so that the current transaction context is flagged as inside a
 * naming call while the call runs. onMethodBeginTracked sets the flag and returns the context as
 * state. onMethodEndTracked, which is enabled by shouldCallOnMethodEnd returning true, receives
 * that state and clears the flag. The begin step may also flip the shared AgentFlags.namingToggle.
 * Names, the description and log texts are decoded by XOR when the class loads.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry.Id;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.util.org.apache.log4j.Logger;

public class NamingInterceptor extends AbstractInterceptor {
    private static final String description;
    private static final String interceptorName;
    private static final String[] strings;
    private static final int interceptorId;
    static Logger logger;

    static {
        String[] doIn3 = new String[2];
        description = decodeString(decodeChars(""));
        interceptorName = decodeString(decodeChars(""));
        doIn3[0] = decodeString(decodeChars(""));
        doIn3[1] = decodeString(decodeChars(""));
        strings = doIn3;
        // The id is the ordinal of the NamingManagerInterceptor entry in the registry enum.
        interceptorId = Id.NamingManagerInterceptor.ordinal();
        logger = Logger.getLogger(decodeString(decodeChars("")));
    }

    public int getInterceptorId() {
        return interceptorId;
    }

    public boolean shouldCallOnMethodEnd() {
        // Must stay true, or the flag set at method begin would never be cleared.
        return true;
    }

    public Object onMethodBeginTracked(Object caller, String className, String methodName, Object[] params, int transactionType) {
        // The toggle is read before the context lookup, and the flip below is based on this
        // earlier value.
        boolean toggle = AgentFlags.namingToggle;

        TransactionContext4 interceptInfo = TransactionMonitorAgentService.getTransactionMonitor().getCurrentContext();

        if (interceptInfo != null) {
            if ( logger.isDebugEnabled() )
                logger.debug(strings[1] + methodName);
            interceptInfo.setInNamingCall(true);
        }
        // Flip the shared agent flag when its mode is set
        if (AgentFlags.namingToggleMode != 0) {
            AgentFlags.namingToggle = !toggle;
        }
        // The returned context becomes the state passed to onMethodEndTracked, and null when no
        // transaction is current.
        return interceptInfo;
    }

    public void onMethodEndTracked(Object invokedObject, Object result, String className, String methodName, Object[] params, Throwable throwable, Object state, int transactionType) {

        // A null state means begin found no context, so there is no flag to clear.
        if (state == null) {
            return;
        }

        TransactionContext4 interceptInfo = (TransactionContext4) state;

        if ( logger.isDebugEnabled() )
            logger.debug(strings[0] + methodName);

        interceptInfo.setInNamingCall(false);
    }

    public String getName() {
        return interceptorName;
    }

    public String getDescription() {
        return description;
    }

    private static char[] decodeChars(String s) {
        char[] sc = s.toCharArray();
        if (sc.length == 1) {
            // One-character inputs get an extra XOR with 40 before decodeString runs.
            sc[0] ^= 40;
        }

        return sc;
    }

    private static String decodeString(char[] sc) {
        for (int i = 0, keyLen = sc.length; i < keyLen; ++i) {
            int key;
            // The key is chosen by the index modulo 5, for example index 5 wraps back to key 59.
            switch (i % 5) {
                case 0: key = 59; break;
                case 1: key = 34; break;
                case 2: key = 127; break;
                case 3: key = 59; break;
                default: key = 40; break;
            }
            sc[i] ^= key;
        }
        return new String(sc).intern();
    }
}
