/*
 * A light tracker that allows a capture while three counters stay under the SnapshotManager2 caps
 * and no snapshot session is active. trackStart raises the method and stack counts for every start
 * and the call count for outermost ones. trackEnd lowers the method and call counts but never the
 * stack count, which only reportCycle and resetCounters clear. switchMode stops this tracker and
 * hands back a FullCallStackTracker built on the same scheduler, session and services.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager2;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotScheduler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.util.spi.ConfigurationChangeEvent;
import com.fenvetra.ee.util.reflect.ClassLoaders;
import com.fenvetra.ee.util.spi.ConfigurationChangeEvent;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Logger;

public class BasicCallStackTracker extends AbstractCallStackTracker {
    private static final String[] messages;
    private static final Logger logger;
    /**
     * Snapshot scheduler whose isActive state blocks new captures in shouldTrack.
     */
    private final SnapshotScheduler session;
    /**
     * Tracked starts minus ends, for calls at any level.
     */
    private final ConfigurationChangeEvent methodCounter = new ConfigurationChangeEvent(0);
    /**
     * Starts minus ends of outermost calls only.
     */
    private final ConfigurationChangeEvent callCounter = new ConfigurationChangeEvent(0);
    /**
     * Starts in the current cycle; never decremented, so it bounds captures per cycle.
     */
    private final ConfigurationChangeEvent stackCounter = new ConfigurationChangeEvent(0);

    public BasicCallStackTracker(Scheduler scheduler, SnapshotScheduler session, CommonServices commonServices) {
        super(scheduler, commonServices);
        this.session = session;
    }

    @Override
    public void trackStart(boolean outermost, boolean sampled) {
        this.methodCounter.incrementAndGet();
        if (outermost) {
            this.callCounter.incrementAndGet();
        }
        this.stackCounter.incrementAndGet();
        if (logger.isDebugEnabled()) {
            logger.debug(messages[6] + this);
        }
    }

    @Override
    public void trackEnd(boolean outermost) {
        // The stack count is left alone so that ended calls still count toward the per-cycle cap.
        this.methodCounter.decrementAndGet();
        if (outermost) {
            this.callCounter.decrementAndGet();
        }
        if (logger.isDebugEnabled()) {
            logger.debug(messages[5] + this);
        }
    }

    @Override
    public boolean checkLimits() {
        return true;
    }

    @Override
    public boolean shouldTrack(boolean outermost, boolean sampled, TransactionContext4 transactionContext) {
        // When the transaction monitor reports unlimited, every cap and the session check are
        // bypassed.
        if (TransactionMonitorAgentService.getInstance().isUnlimited()) {
            return true;
        }
        // The bounds differ: the stack count must stay strictly below the session cache value,
        // while call and method counts may equal their maxima, so with maxConcurrentCalls at 5 a
        // call count of 5 passes and 6 fails.
        return this.stackCounter.get() < SnapshotManager2.sessionCache.get() && this.callCounter.get() <= SnapshotManager2.maxConcurrentCalls && this.methodCounter.get() <= SnapshotManager2.maxConcurrentMethods && !this.session.isActive();
    }

    @Override
    void resetCounters() {
        this.methodCounter.set(0);
        this.callCounter.set(0);
        this.stackCounter.set(0);
    }

    @Override
    void reportCycle() {
        this.stackCounter.set(0);
    }

    @Override
    public CallStackState switchMode() {
        // This tracker's scheduled tasks are cancelled before the replacement is built; the
        // replacement is returned unstarted.
        this.stop();
        return new FullCallStackTracker(this.scheduler, this.session, this.commonServices);
    }

    @Override
    public String toString() {
        // Debug text pairing each counter with its limit, followed by the session state.
        StringBuilder stringBuilder = new StringBuilder(ClassLoaders.describe(this.getClass()));
        stringBuilder.append(messages[3]).append(this.stackCounter.get()).append("").append(SnapshotManager2.sessionCache.get());
        stringBuilder.append(messages[1]).append(this.methodCounter.get()).append(messages[2]).append(SnapshotManager2.maxConcurrentMethods);
        stringBuilder.append(messages[4]).append(this.callCounter.get()).append(messages[2]).append(SnapshotManager2.maxConcurrentCalls);
        stringBuilder.append(messages[0]).append(this.session.isActive());
        return stringBuilder.toString();
    }

    static {
        // Messages and logger name are decoded when the class loads, using this class's own
        // prepare and decode keys.
        messages = new String[]{decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare(""))};
        logger = Logger.getLogger(decode(prepare("")));
    }

    private static char[] prepare(String text) {
        // Only a one-character input is altered before decode; other inputs pass unchanged.
        char[] chars = text.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 1;
        }
        return chars;
    }

    // Reverses the XOR applied to the embedded strings.
    private static String decode(char[] chars) {
        // Each char is XORed in place with a key chosen by index modulo 5, then the string is
        // interned.
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 52;
                    break;
                case 1:
                    key = 95;
                    break;
                case 2:
                    key = 24;
                    break;
                case 3:
                    key = 54;
                    break;
                default:
                    key = 1;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
