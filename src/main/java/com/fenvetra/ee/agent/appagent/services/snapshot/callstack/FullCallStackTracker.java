/*
 * A detailed tracker that also counts sampled transactions, per-thread stacks, capture depth and
 * capture size, and reports each cycle through a CallStackReporter. Besides the base tasks, start
 * schedules a FlushTask every 500 milliseconds. trackStart and shouldTrack branch on whether a
 * transaction is sampled, whether it is outermost, and on AgentFlags.sampleMode, so which counters
 * gate a decision depends on that mode. checkLimits advances depth and size for each captured
 * element. reportCycle reads and zeroes the cycle counters and passes them, with the overflow and
 * limit flags, to the reporter.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager2;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotScheduler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.spi.ConfigurationChangeEvent;
import com.fenvetra.ee.util.spi.BooleanFlag;
import com.fenvetra.ee.util.reflect.ClassLoaders;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ConfigurationChangeEvent;
import com.fenvetra.ee.util.spi.BooleanFlag;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Logger;

public class FullCallStackTracker extends AbstractCallStackTracker {
    private static final String[] messages;
    private static final Logger logger;
    protected final SnapshotScheduler session;
    protected final ConfigurationChangeEvent methodCounter = new ConfigurationChangeEvent(0);
    private final ConfigurationChangeEvent callCounter = new ConfigurationChangeEvent(0);
    protected final ConfigurationChangeEvent stackCounter = new ConfigurationChangeEvent(0);
    /**
     * Counts nested starts, plus outermost ones when sampleMode is nonzero; shouldTrack bounds it
     * by maxThreadStacks.
     */
    protected final ConfigurationChangeEvent threadCounter = new ConfigurationChangeEvent(0);
    /**
     * Raised by checkLimits; zeroed by resetCounters and resetDepth but not by reportCycle.
     */
    private final ConfigurationChangeEvent depthCounter = new ConfigurationChangeEvent(0);
    /**
     * Raised by checkLimits; zeroed by reportCycle but not by resetCounters.
     */
    private final ConfigurationChangeEvent sizeCounter = new ConfigurationChangeEvent(0);
    private final FlushTask flushTask;
    /**
     * Sampled starts this cycle; shouldTrack caps it at maxRetainedCount.
     */
    protected final ConfigurationChangeEvent sampleCounter = new ConfigurationChangeEvent(0);
    /**
     * Raised on every trackStart and handed to the reporter at cycle end.
     */
    private final ConfigurationChangeEvent reportCounter = new ConfigurationChangeEvent(0);
    /**
     * Set when checkLimits fails, then read and cleared by reportCycle.
     */
    private final BooleanFlag limitExceeded = new BooleanFlag();
    /**
     * Set when shouldTrack refuses, then read and cleared by reportCycle.
     */
    protected final BooleanFlag overflowFlag = new BooleanFlag();
    private final CallStackReporter reporter;

    public FullCallStackTracker(Scheduler scheduler, SnapshotScheduler session, CommonServices commonServices) {
        super(scheduler, commonServices);
        this.session = session;
        this.flushTask = new FlushTask(this);
        this.reporter = new CallStackReporter(this, commonServices);
    }

    @Override
    public synchronized void start() {
        // Base tasks are scheduled first; the flush task goes into the same list, so stop cancels
        // it too.
        super.start();
        this.schedule(this.flushTask, 500L, AgentTimeUnit.MILLISECONDS);
    }

    @Override
    public void trackStart(boolean outermost, boolean sampled) {
        // Cases traced: a sampled start with sampleMode 0 raises only the method and sample
        // counts; an unsampled outermost start raises the call and stack counts; an unsampled
        // nested start raises the thread count. With a nonzero sampleMode every start also takes
        // the outermost or nested branch, and outermost starts raise the thread count as well.
        int mode = AgentFlags.sampleMode;
        this.methodCounter.incrementAndGet();
        if (sampled) {
            this.sampleCounter.incrementAndGet();
        }
        if (!sampled || mode != 0) {
            if (outermost) {
                this.callCounter.incrementAndGet();
                this.stackCounter.incrementAndGet();
                if (mode != 0) {
                    this.threadCounter.incrementAndGet();
                }
            } else {
                this.threadCounter.incrementAndGet();
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug(messages[2] + this);
        }
        this.reportCounter.incrementAndGet();
    }

    @Override
    public void trackEnd(boolean outermost) {
        // Only method and call counts are undone; stack, thread and sample counts belong to the
        // cycle and are cleared by reportCycle.
        this.methodCounter.decrementAndGet();
        if (outermost) {
            this.callCounter.decrementAndGet();
        }
        if (logger.isDebugEnabled()) {
            logger.debug(messages[1] + this);
        }
    }

    @Override
    public boolean shouldTrack(boolean outermost, boolean sampled, TransactionContext4 transactionContext) {
        if (TransactionMonitorAgentService.getInstance().isUnlimited()) {
            return true;
        }
        // Sampled transactions are judged only by the sample cap, skipping the session and
        // concurrency checks.
        if (sampled) {
            return this.sampleCounter.get() < SnapshotManager2.maxRetainedCount;
        }
        // Unsampled default case: only an outermost call may start, with no active session, fewer
        // than maxConcurrentCalls outermost calls, and a stack count under the session cache
        // value.
        boolean allowed = outermost && !this.session.isActive() && this.callCounter.get() < SnapshotManager2.maxConcurrentCalls && this.stackCounter.get() < SnapshotManager2.sessionCache.get();
        // For nested calls, or for any call when sampleMode is nonzero, the result above is
        // replaced, not combined. The method count must stay under maxConcurrentCalls plus
        // extraConcurrentMethods, and the thread count under maxThreadStacks. Example: 10 calls
        // plus 5 extra gives a limit of 15, so a method count of 14 passes and 15 fails.
        if (!outermost || AgentFlags.sampleMode != 0) {
            int limit = SnapshotManager2.extraConcurrentMethods + SnapshotManager2.maxConcurrentCalls;
            allowed = !this.session.isActive() && this.methodCounter.get() < limit && this.threadCounter.get() < SnapshotManager2.maxThreadStacks;
            if (!allowed && logger.isDebugEnabled()) {
                logger.debug(messages[20] + this.session.isActive() + messages[16] + this.methodCounter.get() + messages[12] + limit + messages[18] + messages[17] + transactionContext.getSequenceNumber() + messages[19] + transactionContext.getThreadId());
            }
        }
        // Records that at least one refusal happened in this cycle, for the reporter.
        if (!allowed && !this.overflowFlag.get()) {
            this.overflowFlag.set(true);
        }
        return allowed;
    }

    @Override
    public boolean checkLimits() {
        // Both bounds are tested before either counter moves. Then size is incremented and tested,
        // and depth is incremented only if the new size is within maxSize. With maxSize 100, a
        // size of 99 passes, becomes 100 and still passes; a size of 100 fails before anything is
        // incremented.
        boolean withinLimits = this.depthCounter.get() < SnapshotManager2.maxDepth && this.sizeCounter.get() < SnapshotManager2.maxSize && this.sizeCounter.incrementAndGet() <= SnapshotManager2.maxSize && this.depthCounter.incrementAndGet() <= SnapshotManager2.maxDepth;
        if (!withinLimits) {
            if (!this.limitExceeded.get()) {
                this.limitExceeded.set(true);
            }
            if (logger.isDebugEnabled()) {
                logger.debug(messages[14] + this.depthCounter.get() + messages[12] + SnapshotManager2.maxDepth + messages[13] + messages[15] + this.sizeCounter.get() + messages[12] + SnapshotManager2.maxSize + "");
            }
        }
        return withinLimits;
    }

    @Override
    void resetCounters() {
        // Size and sample counts are not zeroed here; reportCycle clears them.
        this.depthCounter.set(0);
        this.callCounter.set(0);
        this.methodCounter.set(0);
        this.stackCounter.set(0);
        this.threadCounter.set(0);
        this.reportCounter.set(0);
        this.reporter.reset();
        this.limitExceeded.set(false);
        this.overflowFlag.set(false);
    }

    @Override
    void reportCycle() {
        // Each counter is read and zeroed in a single getAndSet, and both flags are cleared the
        // same way as they are handed to the reporter.
        int stacks = this.stackCounter.getAndSet(0);
        int threads = this.threadCounter.getAndSet(0);
        if (logger.isDebugEnabled()) {
            // The sample count is logged before it is read and zeroed below.
            logger.debug(messages[0] + this.sampleCounter.get());
        }
        int samples = this.sampleCounter.getAndSet(0);
        int size = this.sizeCounter.getAndSet(0);
        int reports = this.reportCounter.getAndSet(0);
        this.reporter.report(stacks, threads, samples, reports, size, this.overflowFlag.getAndSet(false), this.limitExceeded.getAndSet(false));
    }

    private void clearDepth() {
        // Only depth is cleared here, so size and the per-cycle counters keep running.
        this.depthCounter.getAndSet(0);
    }

    @Override
    public CallStackState switchMode() {
        // This tracker's tasks are cancelled first; the returned BasicCallStackTracker is not
        // started here.
        this.stop();
        return new BasicCallStackTracker(this.scheduler, this.session, this.commonServices);
    }

    @Override
    public String toString() {
        // Debug text showing the session count, then each counter object as rendered by its own
        // toString.
        StringBuilder stringBuilder = new StringBuilder(ClassLoaders.describe(this.getClass()));
        stringBuilder.append(messages[4]).append(this.session.getCount()).append(messages[3]);
        stringBuilder.append(messages[10]).append(this.methodCounter).append(messages[5]);
        stringBuilder.append(messages[6]).append(this.callCounter).append(messages[5]);
        stringBuilder.append(messages[9]).append(this.stackCounter).append(messages[5]);
        stringBuilder.append(messages[8]).append(this.threadCounter).append(messages[5]);
        stringBuilder.append(messages[11]).append(this.getCount()).append(messages[5]);
        stringBuilder.append(messages[7] + this.sampleCounter.get() + "");
        return stringBuilder.toString();
    }

    static Logger getLogger() {
        return logger;
    }

    /**
     * Package-level access to clearing the depth count of a given tracker, since clearDepth is
     * private.
     */
    static void resetDepth(FullCallStackTracker tracker) {
        tracker.clearDepth();
    }

    static {
        // Messages and logger name are decoded when the class loads, using this class's own keys.
        messages = new String[]{decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare(""))};
        logger = Logger.getLogger(decode(prepare("")));
    }

    private static char[] prepare(String text) {
        // Only a one-character input is altered before decode; other inputs pass unchanged.
        char[] chars = text.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x41;
        }
        return chars;
    }

    // Reverses the XOR applied to the embedded strings.
    private static String decode(char[] chars) {
        // Each char is XORed in place with a key chosen by index modulo 5; the interned result is
        // shared with equal strings.
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 2;
                    break;
                case 1:
                    key = 74;
                    break;
                case 2:
                    key = 76;
                    break;
                case 3:
                    key = 24;
                    break;
                default:
                    key = 65;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
