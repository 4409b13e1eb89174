/*
 * Interceptor whose begin hook sets a shutdown request on the agent communication service, reached
 * through the transaction monitor. shouldCallOnMethodEnd returns false, the end hook is empty, and
 * no state passes between the hooks. The static block sets the name, id, logger and description in
 * that order.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ShutdownAgentInterceptor extends AbstractInterceptor {

    private static final String interceptorName;
    private static final int interceptorId;
    private static final Logger logger;
    private static final String interceptorDescription;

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
        return false;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String methodName, String className, Object[] paramValues, int interceptorId) {
           // The monitor and service are looked up on every intercepted call rather than cached.
           TransactionMonitor tms = TransactionMonitorAgentService.getTransactionMonitor();
           AgentCommunicationService acs = tms.getAgentCommunicationService();
           acs.setShutdownRequested(true);
        return null;
    }

    @Override
    public void onMethodEndTracked(Object invokedObject, Object returnValue, String methodName, String className, Object[] paramValues, Throwable t, Object state, int interceptorId) {
    }

    static {
        interceptorName=decode("");
        // The id is the ordinal of ShutdownInterceptor in FastInterceptorClassRegistry.Id.
        interceptorId =FastInterceptorClassRegistry.Id.ShutdownInterceptor.ordinal();
        // interceptorName must be assigned first, because the logger is named after it.
        logger = Logger.getLogger(interceptorName);
        interceptorDescription=decode("");
    }

    // Decodes an obfuscated string constant.
    private static String decode(String value)

    {
        char[] a1 = value.toCharArray();
        int mask;
        // Each character is XORed with the mask for i % 5. Indices 1 and 2 share 6, so index 6 (6
        // % 5 = 1) and index 7 (7 % 5 = 2) both use 6.
        for (int i = 0; i < a1.length; i++) {
            char c = a1[i];
            switch (i % 5)
            {
                case 0:
                    mask = 74;
                    break;
                case 1:
                    mask = 6;
                    break;
                case 2:
                    mask = 6;
                    break;
                case 3:
                    mask = 112;
                    break;
                default:
                    mask = 71;
                    break;
            }
            a1[i] = ((char)(c ^ mask));
        }
        return new String(a1).intern();
    }

}
