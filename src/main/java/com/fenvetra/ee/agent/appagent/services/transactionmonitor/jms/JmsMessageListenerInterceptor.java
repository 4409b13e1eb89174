/*
 * Turns a JMS message delivered to a listener method into a transaction entry point.
 * createEntryPoint checks, through JmsReflectionUtil, that the first argument is a JMS message. It
 * then fetches the JmsTransactionContext keyed by the message class and fills it from the message.
 * propagateSnapshotState builds a transaction name from the destination, plus the connection name
 * when the connection is an instance of a class named in the string table, and registers it with
 * the snapshot service. A static volatile flag disables that class check for good once it fails
 * with ClassNotFoundException.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry.Id;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ObjectNames;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext4;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageDestinationType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class JmsMessageListenerInterceptor extends AbstractTransactionInterceptor {
    private static final int interceptorId = Id.MessageListenerInterceptor.ordinal();

    private static final String name = decodeString(toChars(""));
    private static final String description = decodeString(toChars(""));

    /**
     * Topic and queue names are prefix + destination name. Listener names are listenerPrefix +
     * ObjectNames.nameOf(connection) + separator + destination name.
     */
    public static final String topicPrefix = decodeString(toChars(""));
    public static final String queuePrefix = decodeString(toChars(""));
    public static final String listenerPrefix = decodeString(toChars(""));

    /**
     * Entries 0 and 1 separate connection and destination in topic and queue listener names. Entry
     * 2 prefixes the info log and entry 3 is the class name tested against the connection. Entry 4
     * is the debug text for a non-message argument.
     */
    private static final String[] strings = new String[]{
            decodeString(toChars("")),
            decodeString(toChars("")),
            decodeString(toChars("")),
            decodeString(toChars("")),
            decodeString(toChars("")),
    };

    private static Logger log = Logger.getLogger(decodeString(toChars("")));
    /**
     * Volatile so that one thread's switch to false is seen by all threads. Once false,
     * listener-based naming is never chosen again.
     */
    private static volatile boolean jmsAvailable = true;

    private static char[] toChars(String s) {
        char[] buf = s.toCharArray();
        // A one-character input gets an extra XOR with 'e' before decodeString; longer inputs are
        // unchanged.
        if (buf.length == 1) buf[0] ^= 'e';
        return buf;
    }

    // decodes an obfuscated string constant
    private static String decodeString(char[] buf) {
        for (int i = 0, l = buf.length; i < l; i++) {
            char c = buf[i];
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 14;
                    break;
                case 1:
                    mask = 19;
                    break;
                case 2:
                    mask = 47;
                    break;
                case 3:
                    mask = 68;
                    break;
                default:
                    mask = 101;
                    break;
            }
            buf[i] = (char) (c ^ mask);
        }
        return new String(buf).intern();
    }

    @Override
    protected TransactionContext4 createEntryPoint(TransactionContext2 transactionContext, Object instance, String instanceClassName, String methodName, Object[] params, int startMarkerIndex) {
        // The message is expected as the first argument; a null first argument produces no entry
        // point.
        Object jmsMessage = params[0];
        if (jmsMessage == null) return null;

        // For a non-message argument, the class name is logged at debug and no entry point is
        // created.
        if (!JmsReflectionUtil.isJmsMessage(jmsMessage)) {
            if (log.isDebugEnabled()) {
                log.debug(strings[4] + jmsMessage.getClass().getName() + "");
            }
            return null;
        }

        Class messageClass = JmsReflectionUtil.getMessageClass(jmsMessage);

        // The cast relies on transactionContext.get returning a JmsTransactionContext for a
        // message class. That context object is then reinitialised from this message.
        JmsTransactionContext context = (JmsTransactionContext) transactionContext.get(messageClass);
        context.initFromMessage(jmsMessage, instance, methodName, log);
        return context;
    }

    @Override
    protected void propagateSnapshotState(TransactionContext2 transactionContext, String methodName, TransactionContext4 state) {
        boolean flowFlag = AgentFlags.flowFlag;
        String transactionName;
        // If a call type is already registered under this method name, the method returns at once,
        // so registration is not repeated for every message.
        if (TransactionMonitorAgentService.getTransactionMonitor().getSnapshotService().isCallTypeRegistered(methodName)) {
            return;
        }
        JmsTransactionContext ctx = (JmsTransactionContext) state;
        Object connection = ctx.getConnection();
        boolean messageListenerAPIsPresent = false;
        if (jmsAvailable) {
            // ClassNotFoundException means the named class is unavailable. The flag is then
            // switched off, and this and all later calls use plain queue or topic naming.
            try {
                messageListenerAPIsPresent = ReflectionUtil.isLoadedInstanceOf(strings[3], connection);
            } catch (ClassNotFoundException e) {
                // class not available, don't bother with this in the future
                log.info(strings[2] + e);
                jmsAvailable = false;
            }
        }

        MessageDestinationType destinationType = ctx.getDestination().getType();
        // Example: for queue q1 with the listener check true and flowFlag false, the name is
        // listenerPrefix + nameOf(connection) + strings[1] + "q1", registered before returning. If
        // the check is false, the name is queuePrefix + "q1".
        if (destinationType == MessageDestinationType.QUEUE) {
            if (messageListenerAPIsPresent) {
                transactionName = listenerPrefix + ObjectNames.nameOf(connection) + strings[1] + ctx.getDestination().getName();
                if (!flowFlag) {
                    TransactionMonitorAgentService.getTransactionMonitor().getSnapshotService().registerEntryPoint(connection.getClass().getName(), CallType.JMS_MESSAGE_LISTENER, transactionName);
                    return;
                }
            }
            transactionName = queuePrefix + ctx.getDestination().getName();
            if (!flowFlag) {
                TransactionMonitorAgentService.getTransactionMonitor().getSnapshotService().registerEntryPoint(connection.getClass().getName(), CallType.JMS_MESSAGE_LISTENER, transactionName);
                return;
            }
        }
        // Non-queue destinations follow the same pattern with strings[0] as the separator. When
        // flowFlag is true, each earlier branch falls through.
        if (messageListenerAPIsPresent) {
            transactionName = listenerPrefix + ObjectNames.nameOf(connection) + strings[0] + ctx.getDestination().getName();
            if (!flowFlag) {
                TransactionMonitorAgentService.getTransactionMonitor().getSnapshotService().registerEntryPoint(connection.getClass().getName(), CallType.JMS_MESSAGE_LISTENER, transactionName);
                return;
            }
        }
        // Reached for topics that fail the listener check, and whenever flowFlag is true. In the
        // flowFlag case this topic-style name replaces any name built above and is the one
        // registered.
        transactionName = topicPrefix + ctx.getDestination().getName();

        TransactionMonitorAgentService.getTransactionMonitor().getSnapshotService().registerEntryPoint(connection.getClass().getName(), CallType.JMS_MESSAGE_LISTENER, transactionName);
    }

    @Override
    public TransactionEntryPointType getEntryPointType() {
        return TransactionEntryPointType.JMS;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public int getPriority() {
        return 9800;
    }

    public int getInterceptorId() {
        return interceptorId;
    }
}
