/*
 * Runs as a cleanup hook that takes and zeroes the error count of counterOwner. When that count
 * was positive, it publishes a warning agent event and logs the same message through the
 * CorrelationCache logger.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.ee.util.javaspecific.CleanupHook;

/**
 * Reports the errors counted by a {@link CorrelationCache} as a warning event and a log message, then resets the
 * count.
 */
class WarningEventTask implements CleanupHook {

    private final CorrelationCache counterOwner;
    final CorrelationCache reporter;

    /**
     * @param reporter the CorrelationCache on whose behalf the warning is reported
     * @param counterOwner the CorrelationCache that counts the errors
     */
    public WarningEventTask(CorrelationCache reporter, CorrelationCache counterOwner) {
        this.reporter = reporter;
        this.counterOwner = counterOwner;
    }

    public void run() {
        // The count is reset even when it is zero; a count of 3, for example, is cleared and then
        // reported as strings[0] + 3 + strings[1] + the cache name.
        int errorCount = CorrelationCache.getErrorCount(counterOwner);
        CorrelationCache.setErrorCount(counterOwner, 0);
        if (errorCount > 0) {
            StringBuilder builder = new StringBuilder();
            builder.append(strings[0]).append(errorCount).append(strings[1]).append(CorrelationCache.getCacheName(counterOwner))
                    .append("");
            String msg = builder.toString();
            AgentEventData event = new AgentEventData(Clock.now(), NotificationSeverity.WARN, EventType.AGENT_EVENT,
                    CollectionUtil.emptyMap(), msg);
            // The event carries the current time, WARN severity and an empty property map.
            TransactionMonitorAgentService.getTransactionMonitor().getEventService().publishEvent(event);
            CorrelationCache.getLogger().warn(msg);
        }

    }

    static {
        // Assigns the table declared at the end of the class; run only reads it after class
        // initialisation.
        String[] names = new String[2];
        names[0] = decodeString("".toCharArray());
        names[1] = decodeString("".toCharArray());
        strings = names;
    }

    private static String decodeString(char[] buf)
    {
        char[] res = buf;
        // Each character is XORed in place with the key value at i % 5, and the result is
        // interned.
        int[] t = new int[]{ 14,82,17,120,109 };
        for (int i = 0; i < res.length; i++) 
        {
            res[i] =  (char)(res[i] ^ t[i%5]);
        }
        return new String(res).intern();
    }

    private static final String strings[];
}
