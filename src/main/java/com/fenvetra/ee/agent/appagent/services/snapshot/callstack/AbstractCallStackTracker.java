/*
 * Decides, per transaction, whether its call stack may be captured, and keeps the counters behind
 * that choice for subclasses to build on. onStart and onEnd pass starts and ends to the subclass's
 * trackStart and trackEnd, treating a context that is not nested as the outermost call. tryStart
 * asks the subclass's shouldTrack and tells the shared CallStackBuffer to discard when refused.
 * finishCycle zeroes the capture count, flushes the buffer and lets the subclass report. start
 * schedules an idle check every 60 seconds and a trim task every intervalMinutes minutes, and stop
 * cancels every task recorded by schedule.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.javaspecific.CleanupHook;
import com.fenvetra.ee.util.spi.ConfigurationChangeEvent;
import com.fenvetra.ee.util.spi.BooleanFlag;
import com.fenvetra.ee.util.reflect.ClassLoaders;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ConfigurationChangeEvent;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractCallStackTracker implements CallStackState {
    private static Logger logger;
    private static final String[] messages;
    private static int intervalMinutes;
    /**
     * Captures counted in the current cycle; hasCapacity compares it with
     * SnapshotManager2.maxStackCount, and reset and finishCycle set it back to 0.
     */
    private final ConfigurationChangeEvent counter = new ConfigurationChangeEvent(0);
    protected final Scheduler scheduler;
    protected final CommonServices commonServices;
    private final CallStackBuffer buffer;
    private final IdleCheckTask idleTask;
    private final CallStackTrimTask trimTask;
    /**
     * Each task created through schedule is kept here so stop can cancel it.
     */
    private final List<ScheduledTask> scheduledTasks = new ArrayList<ScheduledTask>();
    /**
     * While set, tryStart refuses every transaction before any subclass check runs.
     */
    private final BooleanFlag suspended = new BooleanFlag();
    private volatile boolean deepCollectionEnabled;
    private volatile int maxDepth;

    /**
     * The buffer and idle task receive this while subclass fields are still unset, because the
     * subclass constructor body runs only after this one returns.
     */
    public AbstractCallStackTracker(Scheduler scheduler, CommonServices commonServices) {
        this.buffer = new CallStackBuffer(commonServices, this);
        this.idleTask = new IdleCheckTask(this);
        this.trimTask = new CallStackTrimTask(this.buffer);
        this.scheduler = scheduler;
        this.commonServices = commonServices;
    }

    public synchronized void start() {
        this.schedule(this.idleTask, 60L, AgentTimeUnit.SECONDS);
        // With the default intervalMinutes of 15 the trim task repeats every 900 seconds; the
        // product is computed in int before widening to long.
        this.schedule(this.trimTask, intervalMinutes * 60, AgentTimeUnit.SECONDS);
    }

    public synchronized void stop() {
        int mode = AgentFlags.sampleMode;
        for (ScheduledTask scheduledTask : this.scheduledTasks) {
            scheduledTask.cancel(true);
            if (mode != 0) break;
        }
        // The list is emptied after cancelling so a later start records only the new tasks.
        this.scheduledTasks.clear();
        if (logger.isDebugEnabled()) {
            logger.debug(messages[1] + ClassLoaders.describe(this.getClass()));
        }
    }

    public final void onStart(TransactionContext4 transactionContext) {
        this.trackStart(!transactionContext.isNested(), transactionContext.isSampled());
    }

    public final void onEnd(TransactionContext4 transactionContext) {
        this.trackEnd(!transactionContext.isNested());
    }

    public void captureTrackedElements(TransactionContext4 transactionContext) {
        this.buffer.add(transactionContext);
    }

    public void setDeepCollectionEnabled(boolean enabled) {
        this.deepCollectionEnabled = enabled;
    }

    public void setMaxDepth(int maxDepth) {
        this.maxDepth = maxDepth;
    }

    public abstract void trackStart(boolean outermost, boolean sampled);

    public abstract void trackEnd(boolean outermost);

    public boolean hasCapacity() {
        return this.counter.get() < SnapshotManager2.maxStackCount;
    }

    public void adjustCounter(int adjustment) {
        // A surplus decrement is clamped, for example a count of 2 adjusted by -5 gives -3, which
        // is then set to 0.
        if (this.counter.addAndGet(adjustment) < 0) {
            this.counter.set(0);
        }
    }

    public final boolean tryStart(TransactionContext4 transactionContext) {
        // Suspension is checked first, so a suspended tracker refuses without touching the buffer
        // or the subclass counters.
        if (this.suspended.get()) {
            logger.debug(messages[3]);
            return false;
        }
        // The outermost flag is the negation of isNested, the same as in onStart, so the limit
        // check and the counting agree on which calls are outermost.
        boolean allowed = this.shouldTrack(!transactionContext.isNested(), transactionContext.isSampled(), transactionContext);
        if (!allowed) {
            this.buffer.discard();
            if (logger.isDebugEnabled()) {
                logger.debug(messages[2] + this);
            }
        }
        return allowed;
    }

    public void setSuspended(boolean value) {
        this.suspended.set(value);
        logger.debug(messages[0]);
    }

    public abstract boolean shouldTrack(boolean outermost, boolean sampled, TransactionContext4 transactionContext);

    public abstract boolean checkLimits();

    /**
     * Full reset: empties the buffer, zeroes the capture count, then lets the subclass zero its
     * own counters.
     */
    public final void reset() {
        this.buffer.clear();
        this.counter.set(0);
        this.resetCounters();
    }

    public abstract CallStackState switchMode();

    abstract void resetCounters();

    /**
     * End of a reporting cycle; unlike reset, the buffer is flushed rather than cleared, and the
     * subclass reports after the flush.
     */
    final void finishCycle() {
        this.counter.set(0);
        this.buffer.flush();
        this.reportCycle();
    }

    abstract void reportCycle();

    public int getCount() {
        return this.counter.get();
    }

    public ScheduledTask schedule(CleanupHook cleanupHook, long period, AgentTimeUnit agentTimeUnit) {
        // The same period is passed as initial delay and repeat interval, so the first run comes
        // one full period after scheduling.
        ScheduledTask scheduledTask = this.scheduler.scheduleRepeating(cleanupHook, period, period, agentTimeUnit);
        this.scheduledTasks.add(scheduledTask);
        return scheduledTask;
    }

    @Override
    public abstract String toString();

    static int getIntervalMinutes() {
        return intervalMinutes;
    }

    static Logger getLogger() {
        return logger;
    }

    static {
        // Message strings and the logger name are built by decode when the class loads, and
        // intervalMinutes is set to 15 for getIntervalMinutes to return.
        messages = new String[]{decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare(""))};
        logger = Logger.getLogger(decode(prepare("")));
        intervalMinutes = 15;
    }

    private static char[] prepare(String text) {
        // A one-character input has its only char XORed with a fixed key before decode runs; empty
        // or longer input passes through unchanged.
        char[] chars = text.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x66;
        }
        return chars;
    }

    // Reverses the XOR applied to the embedded strings.
    private static String decode(char[] chars) {
        // Each char is XORed in place with one of five keys picked by its index modulo 5, and the
        // result is interned so equal messages share one instance.
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 47;
                    break;
                case 1:
                    key = 86;
                    break;
                case 2:
                    key = 12;
                    break;
                case 3:
                    key = 120;
                    break;
                default:
                    key = 102;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
