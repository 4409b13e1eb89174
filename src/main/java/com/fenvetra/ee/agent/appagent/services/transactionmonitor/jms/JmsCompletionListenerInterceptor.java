/*
 * Handles completion-listener callbacks by reusing the message-listener interceptor's entry logic.
 * Tracking begins only when the transaction monitor has completion-listener correlation enabled.
 * For snapshots, it names the entry point from the context's destination, using a completion queue
 * or completion topic prefix instead of the parent's listener-based naming. It registers that name
 * with the snapshot service under CallType.JMS_MESSAGE_LISTENER, together with the connection's
 * class name. The name, description and prefixes are all built at class load by decodeString.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry.Id;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext4;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageDestinationType;

public class JmsCompletionListenerInterceptor extends JmsMessageListenerInterceptor {


    /**
     * Ordinal of the CompletionListenerInterceptor constant in the registry's Id enum, fixed at
     * class load and returned by getInterceptorId.
     */
    private static final int interceptorId = Id.CompletionListenerInterceptor.ordinal();
    private static final String name = decodeString("".toCharArray());
    private static final String description = decodeString("".toCharArray());
    /**
     * Both prefixes are public and are prepended to the destination name in
     * propagateSnapshotState.
     */
    public static final String completionTopicPrefix = decodeString("".toCharArray());
    public static final String completionQueuePrefix = decodeString("".toCharArray());

    // decodes an obfuscated string constant
    private static String decodeString(char[] buf) {
        // Uses the same position-mod-5 XOR scheme as the other string helpers in this package, but
        // with its own five masks.
        for (int i = 0, l = buf.length; i < l; i++) {
            char c = buf[i];
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 105;
                    break;
                case 1:
                    mask = 87;
                    break;
                case 2:
                    mask = 103;
                    break;
                case 3:
                    mask = 92;
                    break;
                default:
                    mask = 30;
                    break;
            }
            buf[i] = (char) (c ^ mask);
        }
        return new String(buf).intern();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public Object onMethodBeginTracked(Object instance, String instanceClassName, String methodName, Object[] params, int startMarkerIndex) {

        // When correlation is off, returning null means the parent's entry-point creation is never
        // reached for this call.
        if (TransactionMonitorAgentService.getTransactionMonitor().isEnableCompletionListenerCorrelation()) {
            return super.onMethodBeginTracked(instance, instanceClassName, methodName, params, startMarkerIndex);
        }
        return null;
    }

    @Override
    protected void propagateSnapshotState(TransactionContext2 transactionContext, String methodName, TransactionContext4 state) {
        String transactionName;

        // The cast relies on the state coming from the inherited createEntryPoint, which returns a
        // JmsTransactionContext.
        JmsTransactionContext ctx = (JmsTransactionContext) state;
        Object connection = ctx.getConnection();

        MessageDestinationType destinationType = ctx.getDestination().getType();
        // For a queue named q1, the name is completionQueuePrefix + "q1"; while
        // AgentFlags.flowFlag is false, it is registered and the method returns. Other destination
        // types fall through to the topic naming below.
        if (destinationType == MessageDestinationType.QUEUE) {
            transactionName = completionQueuePrefix + ctx.getDestination().getName();
            if (!AgentFlags.flowFlag) {
                TransactionMonitorAgentService.getTransactionMonitor().getSnapshotService().registerEntryPoint(connection.getClass().getName(), CallType.JMS_MESSAGE_LISTENER, transactionName);
                return;
            }
        }
        transactionName = completionTopicPrefix + ctx.getDestination().getName();

        // Example: a topic named orders is registered as completionTopicPrefix + "orders", keyed
        // by the connection's runtime class name.
        TransactionMonitorAgentService.getTransactionMonitor().getSnapshotService().registerEntryPoint(connection.getClass().getName(), CallType.JMS_MESSAGE_LISTENER, transactionName);
    }

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }
}
