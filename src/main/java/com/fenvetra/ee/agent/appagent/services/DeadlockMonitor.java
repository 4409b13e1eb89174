/*
 * Finds deadlocked threads for the agent by adding a JVM thread-bean query to the
 * ThreadMonitorBase machinery. The constructor passes the monitor group, scheduler, configuration
 * channel and a Log4j-backed logger to the base class, then attaches to the group.
 * findDeadlockedThreadIds supplies the thread IDs from the inherited threadBean.
 */
package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ThreadMonitorBase;
import com.fenvetra.ee.agent.commonservices.MonitorGroup;
import com.fenvetra.ee.agent.util.Log4jAdapter;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Logger;

public class DeadlockMonitor extends ThreadMonitorBase {

    /**
     * The logger name is computed once at class load by decode.
     */
    private static final Logger logger = Logger.getLogger(decode(""));
    public DeadlockMonitor(MonitorGroup mGroup, IConfigurationChannel config, Scheduler scheduler) {
        super(mGroup, scheduler, config, new Log4jAdapter(logger));
        // Registers with the inherited group only after the base constructor has finished.
        attach(group);
    }

    /**
     * ThreadMXBean.findDeadlockedThreads covers monitors and ownable synchronizers, and it returns
     * null rather than an empty array when no thread is deadlocked, so callers must handle null.
     */
    protected long[] findDeadlockedThreadIds() {
        return threadBean.findDeadlockedThreads();
    }
    /**
     * The key character is picked by index modulo 5, so index 7 uses the case-2 key; interning
     * lets equal results share one instance.
     */
    private static String decode(String s) {
        char[] charArray = s.toCharArray();
        // XOR each character with a five-character rotating key
        for (int i = 0, len = charArray.length; i < len; i++) {
            switch (i % 5) {
                case 0:
                    charArray[i] = (char) (charArray[i] ^ '6');
                    break;
                case 1:
                    charArray[i] = (char) (charArray[i] ^ '^');
                    break;
                case 2:
                    charArray[i] = (char) (charArray[i] ^ '6');
                    break;
                case 3:
                    charArray[i] = (char) (charArray[i] ^ '2');
                    break;
                default: //case 4
                    charArray[i] = (char) (charArray[i] ^ '`');
                    break;
            }
        }
        return new String(charArray).intern();
    }
}
