/*
 * Periodically captures the stack trace of one transaction's thread and feeds the resulting
 * records into a call graph. A scheduler invokes run, which is either a per-instance periodic task
 * or a shared fixed-interval helper. Run takes the semaphore lock, captures a stack, may back off
 * the interval, and merges consecutive matching samples into one pending record before offering it
 * to the graph. Exit-call, property and elapsed-time hooks flush that pending record and add their
 * own records under the same lock. The lifecycle is: construct, populate to begin scheduling,
 * start and end around active capture, then finish, which stops scheduling, offers a final
 * snapshot and drops the call graph so later calls return early.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotRequest;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager2;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotStatsSource;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.util.CallStackSampling;
import com.fenvetra.ee.agent.util.AgentContext;
import com.fenvetra.ee.agent.util.CallStackRecorderFactory;
import com.fenvetra.ee.agent.util.ThreadUtils;
import com.fenvetra.ee.agent.util.AgentCounters;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCallUtils;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.javaspecific.AgentSemaphore;
import com.fenvetra.ee.util.javaspecific.CleanupHook;
import com.fenvetra.ee.util.spi.BooleanFlag;
import com.fenvetra.ee.util.spi.ConfigurationChangeEvent;
import com.fenvetra.ee.util.spi.LongCounter;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.BlockTimeRecorder;
import com.fenvetra.ee.util.spi.BooleanFlag;
import com.fenvetra.ee.util.spi.ConfigSource;
import com.fenvetra.ee.util.spi.ConfigurationChangeEvent;
import com.fenvetra.ee.util.spi.LongCounter;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.Snapshottable;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.concurrent.TimeUnit;

/**
 * Each instance serves one transaction; the runSemaphore serializes whoever touches
 * pendingSnapshot and offers records to the call graph, whether the scheduler or the transaction
 * side.
 */
public final class CallStackSampler2 implements CleanupHook, CallStackSampling {
    public static final int MAX_DEPTH_SCALE = 2;

    /**
     * TimeUnit.convert truncates toward zero, so 5 microseconds becomes 0 seconds; canAcquireLock
     * therefore passes 0 and acquireLock takes its untimed acquire branch.
     */
    private static final long WAIT_TIMEOUT_SECONDS = TimeUnit.SECONDS.convert(5, TimeUnit.MICROSECONDS);

    private static final Logger LOG;
    /**
     * Shared across all instances so each sampler gets a distinct snapshotId in creation order.
     */
    private static final LongCounter idSource = new LongCounter(0L);
    /**
     * One helper shared by every fixed-interval sampler; populate registers with it and stop
     * unregisters from it.
     */
    private static final CallStackSampler3 SCHEDULER_HELPER;

    private final TransactionContext4 transaction;
    public final long snapshotId = idSource.nextValue();

    private final ConfigSource scheduler;

    /**
     * Consulted before each periodic sample; when it reports no capacity the sample is dropped and
     * the reason recorded with the quality tracker.
     */
    private final CallStackState snapshotCountTracker;
    private CallStackSampler callGraph;
    private final BooleanFlag stoppedFlag = new BooleanFlag(false);
    private final BooleanFlag activeFlag = new BooleanFlag(false);
    private final BooleanFlag suspendedFlag = new BooleanFlag(false);
    /**
     * Holds the Clock time of the latest start call; end resets it to 0, and tryCaptureExitCall
     * only records when it is positive.
     */
    private final LongCounter timer = new LongCounter(0L);

    private final int initialInterval;
    /**
     * Begins equal to initialInterval and only grows, doubling each time adjustSampling backs off.
     */
    private int currentInterval;

    /**
     * Receives exit-call records and the block data recorded by start; end clears it.
     */
    private final CallStackBuffer2 pendingCallStacks = new CallStackBuffer2(null);
    private ScheduledTask scheduledTask;
    private final BooleanFlag disabledFlag = new BooleanFlag(false);
    private final QualityTracker qualityTracker = new QualityTracker();
    /**
     * Counts samples since the last back-off; reset to 0 whenever the interval doubles.
     */
    private int sampleCounter = 0;
    /**
     * The one record being accumulated: a sample matching it is not kept separately, and every
     * flush path offers it to the graph and sets it to null under the lock.
     */
    private CallStackRecord pendingSnapshot;

    private final boolean fixedInterval;
    private final boolean adaptive;
    private final boolean asynchronous;
    private final boolean debugEnabled;
    private final Snapshot.CpuTimeCapture cpuTimeCapture;
    private final BlockTimeRecorder blockTimeRecorder;
    /**
     * Only fed in debug mode: durations of stack captures are summed in elapsedTimeStats and
     * counted in elapsedTimeTimer, and finish prints both.
     */
    private final ConfigurationChangeEvent elapsedTimeStats = new ConfigurationChangeEvent();
    private final ConfigurationChangeEvent elapsedTimeTimer = new ConfigurationChangeEvent();
    /**
     * Set at the top of every run, even when that run returns early, so describeState can report
     * how long ago the last run began.
     */
    private long runStartTime;
    private final long maxDuration;
    public final AgentSemaphore runSemaphore = new AgentSemaphore();

    private SnapshotStatsSource snapshotStats;

    /**
     * Log texts looked up by index throughout the class; each entry is built once at class load by
     * passing its characters through unscramble.
     */
    private static final String[] MESSAGES = { unscramble(toScrambledChars("")),
            unscramble(toScrambledChars("")), unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),
            unscramble(toScrambledChars("")), unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),
            unscramble(toScrambledChars("")), unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),
            unscramble(toScrambledChars("")), unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),
            unscramble(toScrambledChars("")), unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),
            unscramble(toScrambledChars("")), unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),
            unscramble(toScrambledChars("")), unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),
            unscramble(toScrambledChars("")), unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),
            unscramble(toScrambledChars("")), unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),
            unscramble(toScrambledChars("")), unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),
            unscramble(toScrambledChars("")), unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),
            unscramble(toScrambledChars("")), unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),
            unscramble(toScrambledChars("")), unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),
            unscramble(toScrambledChars("")), unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),
            unscramble(toScrambledChars("")), unscramble(toScrambledChars("")), unscramble(toScrambledChars("")),
            unscramble(toScrambledChars("")) };

    static {
        LOG = Logger.getLogger(unscramble(toScrambledChars("")));
        SCHEDULER_HELPER = new CallStackSampler3();
    }

    /**
     * Changes only a one-character input, XOR-ing that character with '*'; input of any other
     * length comes back as its unchanged char array.
     */
    private static final char[] toScrambledChars(final String value) {
        final char[] ca = value.toCharArray();
        if (ca.length == 1) {
            ca[0] = (char) (ca[0] ^ '*');
        }
        return ca;
    }

    /**
     * Works in place on the given array: each character is XOR-ed with a mask picked by its
     * position modulo 5, cycling 14, 68, 119, 51, 42 (position 7 gives 7 mod 5 = 2, so mask 119),
     * and the result is interned so equal texts share one String.
     */
    private static final String unscramble(final char[] v) {
        for (int i = 0, l = v.length; i < l; i++) {
            final char[] value = v;
            final int idx = i;
            final char c = value[idx];
            final int ki = i % 5;
            int mask;
            switch (ki) {
                case 0:
                mask = 14;
                break;
                case 1:
                mask = 68;
                break;
                case 2:
                mask = 119;
                break;
                case 3:
                mask = 51;
                break;
                default:
                mask = 42;
                break;
            }
            value[idx] = (char) (c ^ mask);
        }
        return new String(v).intern();
    }

    public CallStackSampler2(final TransactionContext4 transaction, final ConfigSource scheduler, final CallStackFilter filter,
            final CallStackState snapshotCountTracker, final CallStackSampler callGraph, final int initialInterval,
            final boolean asynchronous, final Snapshot.CpuTimeCapture cpuTimeCapture, final boolean start, final boolean fixedInterval, final long maxDuration) {
        // Convenience form without a block-time recorder; the null it passes makes the other
        // constructor use the factory's recorder.
        this(transaction, scheduler, filter, snapshotCountTracker, callGraph, initialInterval, asynchronous, cpuTimeCapture, start, fixedInterval,
            null, maxDuration);
    }

    /**
     * Computes the starting interval from the filter, picks the block-time recorder, and
     * optionally starts capture.
     */
    public CallStackSampler2(final TransactionContext4 transaction, final ConfigSource scheduler, final CallStackFilter filter,
            final CallStackState snapshotCountTracker, final CallStackSampler callGraph, final int initialInterval,
            final boolean asynchronous, final Snapshot.CpuTimeCapture cpuTimeCapture, final boolean start, final boolean fixedInterval, final BlockTimeRecorder blockTimeRecorder, final long maxDuration) {
        // debugEnabled is read from the logger once here; later changes to the log level do not
        // switch debug recording on or off for this instance.
        if (this.debugEnabled = LOG.isDebugEnabled()) {
            LOG.debug(String.format(MESSAGES[0], this, callGraph));
        }
        this.transaction = transaction;
        this.scheduler = scheduler;
        this.snapshotCountTracker = snapshotCountTracker;

        // an empty filter enables adaptive back-off sampling; otherwise the
        // filter's depth is used as the sampling interval
        this.adaptive = filter.isEmpty();
        // Used directly as the interval when the filter is non-empty; otherwise it is the base
        // that computeInterval doubles until the sampling span reaches the given initialInterval.
        final int effectiveDepth = filter.getDepth(asynchronous);
        this.initialInterval = adaptive ? computeInterval(initialInterval, effectiveDepth) : effectiveDepth;
        this.currentInterval = this.initialInterval;

        this.callGraph = callGraph;
        this.asynchronous = asynchronous;
        this.cpuTimeCapture = cpuTimeCapture;
        this.fixedInterval = fixedInterval;
        this.maxDuration = maxDuration;

        if (blockTimeRecorder == null) {
            this.blockTimeRecorder = CallStackRecorderFactory.getRecorder();
        } else {
            this.blockTimeRecorder = blockTimeRecorder;
        }

        // With start false the sampler is created inactive; a later start call sets the active
        // flag and the timer.
        if (start) {
            start();
        }

        // register with Agent context so that this can be cleaned up
        AgentContext.getInstance().registerCleanupHook(this);
    }

    /**
     * Attaches the transaction's snapshot data to the request and arms periodic sampling; a
     * disabled sampler returns without touching the request.
     */
    public void populate(final SnapshotRequest snapshot) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format(MESSAGES[27], this.toString()));
        }
        if (isDisabled()) {
            return;
        }

        snapshot.setSnapshotData(transaction.getSnapshotData());

        // Fixed-interval samplers run on the shared helper's schedule, so the quality tracker
        // records the helper's interval rather than currentInterval.
        if (fixedInterval) {
            SCHEDULER_HELPER.register(this, scheduler, currentInterval);
            this.qualityTracker.recordInterval(SCHEDULER_HELPER.getInterval(), this.isActive());
        } else {
            // Otherwise a per-instance periodic task fires first after currentInterval
            // milliseconds and then every currentInterval milliseconds; a null result leaves
            // scheduledTask null, which stop and adjustSampling treat as nothing to cancel.
            this.scheduledTask = scheduler.schedule(this, currentInterval, currentInterval, AgentTimeUnit.MILLISECONDS);

            if (this.scheduledTask != null) {
                this.qualityTracker.recordInterval(this.currentInterval,this.isActive());
                if (debugEnabled) {
                    LOG.debug(MESSAGES[26] + transaction.getExecutionThread() + MESSAGES[28] + isActive());
                }
            } else if (debugEnabled) {
                LOG.debug(String.format(MESSAGES[8], this));
            }
        }
    }

    /*
     * The sampler is a runnable as it is handed to the scheduler.
     * This method is the basis of its run loop.
     * If it is already stopped additional sampling will be aborted.
     */
    public void run() {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format(MESSAGES[24], this.toString()));
        }
        // Recorded before any early return, so describeState reflects the latest invocation even
        // when no sample is taken.
        runStartTime = Clock.now();
        // Read once into a local because finish sets callGraph to null; the local keeps this run
        // working with a single reference throughout.
        final CallStackSampler graph = callGraph;
        if ((graph == null) || (isDisabled())) {
            return;
        }
        // When the lock is not obtained the run does nothing beyond the warning acquireLock logs.
        if (canAcquireLock()) {
            try {
                // Ensure we are still working with the current request
                if (isStopped()) {
                    return;
                }
                // While sampling is paused, runs return here without capturing anything.
                if (suspendedFlag.get()) {
                    return;
                }

                // End an active capture unless the transaction still reports one in progress
                if (isActive()) {
                    if(transaction.getInProgressCall() != null) {
                        if (LOG.isTraceEnabled()) {
                            LOG.trace(String.format(MESSAGES[23], this.toString()));
                        }
                        return;
                    } else {
                        end();
                    }
                }

                // Each of the next two limits drops the sample and records its reason with the
                // quality tracker rather than waiting for room.
                if (graph.isQueueFull()) {
                    qualityTracker.recordDrop(QualityTracker.SnapshotDropReason.CALLGRAPH_GEN_LIMIT);
                    return;
                }

                if (!snapshotCountTracker.hasCapacity()) {
                    qualityTracker.recordDrop(QualityTracker.SnapshotDropReason.SNAPSHOT_COUNT_TRACKER_LIMIT);
                    return;
                }

                // The stack is captured while holding the lock, so flush, exit-call capture and
                // reschedule cannot interleave with it.
                final CallStackRecord snapshot = createSnapshot();

                // It could be possible that we got here but the snapshot was stopped
                // while the createSnapshot was taking place, if so we have to discard
                // this snapshot as it should no longer be included in the graph
                if (isStopped()) {
                    if (LOG.isTraceEnabled()) {
                        LOG.trace(String.format(MESSAGES[6], this.toString()));
                    }
                    qualityTracker.recordDrop(QualityTracker.SnapshotDropReason.SNAPSHOT_STOPPED);
                    return;
                }

                // Back-off counts only samples that got this far, not those dropped by the earlier
                // checks.
                if (adaptive) {
                    // adjust the sampling frequency as needed
                    adjustSampling();
                }

                // Reuse the pending record when the new sample merges into it,
                // otherwise hand the pending one to the graph
                if ((pendingSnapshot == null) || (!pendingSnapshot.matchesCallStack(snapshot))) {
                    if (pendingSnapshot != null) {
                        graph.offer(pendingSnapshot);
                    }
                    // When the new sample matches the pending one it is discarded and the pending
                    // record stays; the sample is counted by the quality tracker either way.
                    pendingSnapshot = snapshot;
                }
                qualityTracker.recordSample();
            } finally {
                releaseLock();
            }
        }
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format(MESSAGES[25], this.toString()));
        }
    }

    /**
     * Applies the same gates as run but takes no lock and ignores the suspended flag; it can
     * itself end an active capture and record drop reasons, so calling it has side effects.
     */
    @Override
    public boolean canRun() {

        final CallStackSampler graph = callGraph;
        if ((graph == null) || (isDisabled())) {
            return false;
        }
        if (isStopped()) {
            return false;
        }

        // End an active capture unless the transaction still reports one in progress
        if (isActive()) {
            if(transaction.getInProgressCall() != null) {
                if (LOG.isTraceEnabled()) {
                    LOG.trace(String.format(MESSAGES[23], this.toString()));
                }
                return false;
            } else {
                end();
            }
        }

        if (graph.isQueueFull()) {
            qualityTracker.recordDrop(QualityTracker.SnapshotDropReason.CALLGRAPH_GEN_LIMIT);
            return false;
        }

        if (!snapshotCountTracker.hasCapacity()) {
            qualityTracker.recordDrop(QualityTracker.SnapshotDropReason.SNAPSHOT_COUNT_TRACKER_LIMIT);
            return false;
        }

        return true;
    }

    /**
     * Folds an externally built record into pendingSnapshot with the same match-or-offer rule run
     * uses; when acquire reports false it only logs a warning and carries on.
     */
    @Override
    public void addSnapshot(final CallStackRecord snapshot) {
        if (!runSemaphore.acquire()) {
            LOG.warn(MESSAGES[7]);
        }

        // It could be possible that we got here but the snapshot was stopped
        // while the run was taking place, if so we have to discard this snapshot
        // as it should no longer be included in the graph
        if (isStopped()) {
            if (LOG.isTraceEnabled()) {
                LOG.trace(String.format(MESSAGES[6], this.toString()));
            }
            qualityTracker.recordDrop(QualityTracker.SnapshotDropReason.SNAPSHOT_STOPPED);
            return;
        }

        // Reuse the pending record when the new one merges into it,
        // otherwise hand the pending one to the graph
        if ((pendingSnapshot == null) || (!pendingSnapshot.matchesCallStack(snapshot))) {
            if (pendingSnapshot != null) {
                callGraph.offer(pendingSnapshot);
            }
            pendingSnapshot = snapshot;
        }
        qualityTracker.recordSample();
    }

    /*
     * Flushes the current list of call stack records into a snapshot
     */
    public void flush() {

        final CallStackSampler graph = callGraph;
        if (graph == null) {
            return;
        }

        if (isDisabled()) {
            return;
        }
        // Marks capture active and restarts the timer before offering the pending record, so a
        // flush also makes tryCaptureExitCall able to record again.
        start();

        if (canAcquireLock()) {
            try {
                if (pendingSnapshot != null) {
                    graph.offer(pendingSnapshot);
                    pendingSnapshot = null;
                }
            } finally {
                releaseLock();
            }
        }
    }

    @Override
    public boolean tryCaptureExit(final SnapshotExitCall exitCall, final ExitCall transaction) {
        if (isDisabled()) {
            return false;
        }

        // For a thresholded exit type the decision is the time test; with a typed threshold of 100
        // ms a 150 ms call qualifies and a 40 ms call does not. For other types the call qualifies
        // whenever the transaction is not excluded, and mustCapture can force capture over either
        // result.
        final boolean makeExitCall = isExitTypeEnabled(exitCall) ? isSlowerThanThreshold(exitCall) : isEligibleTransaction(transaction);

        return tryCaptureExitCall(makeExitCall || SnapshotExitCallUtils.mustCapture(exitCall), exitCall);
    }

    @Override
    public boolean tryCaptureExitCall(final SnapshotExitCall exitCall) {
        if (isDisabled()) {
            return false;
        }

        // With the exit-call threshold turned off every call qualifies; otherwise the call must
        // take at least the threshold, equality included.
        return tryCaptureExitCall(isExitCallsEnabled() ? isExceedingSlowThreshold(exitCall) : true, exitCall);
    }

    /**
     * Always declines; the given record is not used by this sampler.
     */
    @Override
    public boolean tryCaptureWithSnapshot(final SnapshotExitCall exitCall, final CallStackRecord snapshot) {
        // nothing to do here
        return false;
    }

    @Override
    public boolean tryCaptureElapsed(final long elapsedTime) {
        // Captures a stack with no exit call attached, tagging the record with the given elapsed
        // time.
        return captureExitCallWithTime(null, elapsedTime);
    }

    /*
     * Flushes any pending record, then captures the stack for the exit call
     */
    @Override
    public boolean captureExitCall(SnapshotExitCall call) {
        // UNSET marks the record as carrying no elapsed time.
        return captureExitCallWithTime(call, CallStackRecord.UNSET);
    }

    /**
     * Unlike tryCaptureExitCall, this ignores the active flag, the timer and the thresholds, and
     * does not call end; it returns true whenever the lock is obtained and false otherwise.
     */
    @Override
    public boolean captureExitCallWithTime(SnapshotExitCall call, long elapsedTime) {
        final CallStackSampler graph = callGraph;
        if ((graph == null) || isDisabled()) {
            return false;
        }

        if (canAcquireLock()) {
            try {
                // Purge any pending records for the current request
                if (pendingSnapshot != null) {
                    graph.offer(pendingSnapshot);
                    pendingSnapshot = null;
                }

                // also capture any remaining callstack frames at this point
                final long snapStart = Clock.now();
                final StackTraceElement[] stackTrace = ThreadUtils.captureStackTrace(this.transaction.getThread());
                // The record is stamped with the capture time rather than the timer start, and
                // gets block or cpu data through recordBlockTime before it is offered.
                CallStackRecord finalSnapshot = new CallStackRecord(snapStart, stackTrace, call, elapsedTime);
                recordBlockTime(finalSnapshot);
                if (this.debugEnabled) {
                    recordSample(snapStart, Clock.now());
                }
                graph.offer(finalSnapshot);
                return true;
            } finally {
                releaseLock();
            }
        } else {
            return false;
        }
    }

    @Override
    public void recordStartTime(final long startTime) {
        // noop
    }

    /**
     * Flushes the pending record, then records a stack only when the caller's decision is true,
     * capture is active and the timer holds a start time; the record is stamped with that start
     * time, not the capture time. Whenever the lock is obtained the active capture is ended
     * afterwards, whether or not a record was added.
     */
    private boolean tryCaptureExitCall(final boolean makeExitCall, final SnapshotExitCall exitCall) {
        boolean added = false;
        final CallStackSampler graph = callGraph;
        if ((graph == null) || isDisabled()) {
            return false;
        }
        if (canAcquireLock()) {
            try {
                // Flush the current call-stack buffer with whatever elements have been observed and then buffer
                // for the current exit call.
                if (pendingSnapshot != null) {
                    graph.offer(pendingSnapshot);
                    pendingSnapshot = null;
                }
                final long start = timer.get();
                if (makeExitCall && isActive() && (start > 0)) {
                    final long snapStart = Clock.now();
                    final StackTraceElement[] stackTrace = ThreadUtils.captureStackTrace(this.transaction.getThread());
                    CallStackRecord callStack = new CallStackRecord(start, stackTrace, exitCall);
                    // The stats source is looked up lazily and cached; while the lookup returns
                    // null it is retried on each capture and the counter is skipped.
                    if (snapshotStats == null) {
                        snapshotStats = SnapshotManager2.getSnapshotStats();
                    }
                    if(null != snapshotStats) {
                    	snapshotStats.incrementCallstackSamplesTaken();
                    }
                    // The record goes both into pendingCallStacks, which end clears, and straight
                    // to the graph.
                    pendingCallStacks.add(callStack);

                    if (this.debugEnabled) {
                        recordSample(snapStart, Clock.now());
                    }
                    graph.offer(callStack);
                    added = true;
                }
            } finally {
                releaseLock();
            }
        } else {
            return false;
        }

        // the exit call has been handled, end the active capture
        end();
        return added;
    }

    private boolean isExitTypeEnabled(final SnapshotExitCall exitCall) {
        return AgentCounters.isThresholdedExitType(exitCall.getType());
    }

    /**
     * True unless the transaction is marked excluded.
     */
    private boolean isEligibleTransaction(final ExitCall transaction) {
        return !transaction.isExcluded();
    }

    /**
     * Inclusive comparison: a call taking exactly the configured typed threshold counts as slow.
     */
    private boolean isSlowerThanThreshold(final SnapshotExitCall exitCall) {
        return exitCall.getTimeTakenInMillis() >= TransactionMonitorAgentService.getInstance().getSnapshotConfig().getTypedExitCallThresholdMillis();
    }

    private boolean isExitCallsEnabled() {
        return TransactionMonitorAgentService.getInstance().getSnapshotConfig().isExitCallThresholdEnabled();
    }

    private boolean isExceedingSlowThreshold(final SnapshotExitCall exitCall) {
        return exitCall.getTimeTakenInMillis() >= TransactionMonitorAgentService.getInstance().getSnapshotConfig().getExitCallThresholdMillis();
    }

    /**
     * Tallies key/value pairs on the pending record. If the pending record already has a count for
     * this pair, that count is raised by one. Otherwise the old record is offered, and a freshly
     * captured stack becomes the pending record, starting with a count of one.
     */
    @Override
    public void recordProperty(final String key, final String value) {
        final CallStackSampler graph = callGraph;
        if ((graph == null) || (isDisabled())) {
            return;
        }
        if (canAcquireLock()) {
            try {
                if ((pendingSnapshot == null) || (!pendingSnapshot.hasCount(key, value))) {
                    if (pendingSnapshot != null) {
                        graph.offer(pendingSnapshot);
                    }
                    pendingSnapshot = createSnapshot();
                }
                pendingSnapshot.addCount(key, value, 1);
            } finally {
                releaseLock();
            }
        }
    }

    /**
     * The capture mode is a single enum value, so at most one of the two recorder calls runs; any
     * other mode records nothing.
     */
    @Override
    public void recordBlockTime(final Snapshottable callstack) {
        if (cpuTimeCapture == Snapshot.CpuTimeCapture.BLOCK_WAIT_CPU) {
            blockTimeRecorder.recordBlockWaitCpu(transaction.getExecutionThread(), callstack);
        }
        if (cpuTimeCapture == Snapshot.CpuTimeCapture.BLOCK_WAIT) {
            blockTimeRecorder.recordBlockWait(transaction.getExecutionThread(), callstack);
        }
    }

    /**
     * Captures the transaction thread's current stack stamped with the time taken just before
     * capture; modes without block or cpu capture get their times explicitly set to zero.
     */
    private CallStackRecord createSnapshot() {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format(MESSAGES[19], this.toString()));
        }
        final long start = Clock.now();
        final StackTraceElement[] stackTrace = ThreadUtils.captureStackTrace(this.transaction.getThread());
        if (debugEnabled) {
            recordSample(start, Clock.now());
        }
        CallStackRecord cs = new CallStackRecord(start, stackTrace);
        if (cpuTimeCapture == Snapshot.CpuTimeCapture.BLOCK_WAIT_CPU) {
            blockTimeRecorder.recordBlockWaitCpu(transaction.getExecutionThread(), cs);
        } else if (cpuTimeCapture == Snapshot.CpuTimeCapture.BLOCK_WAIT) {
            blockTimeRecorder.recordBlockWait(transaction.getExecutionThread(), cs);
        } else {
            // no block or cpu time capture
            cs.setTimes(0, 0, 0);
        }

        return cs;
    }

    /**
     * The duration is narrowed to int before being added; callers in this class invoke it only in
     * debug mode.
     */
    @Override
    public void recordSample(final long startTime, final long endTime) {
        elapsedTimeStats.add((int) (endTime - startTime));
        elapsedTimeTimer.increment();
    }

    /**
     * Back-off example: if samplingAdjustThreshold is 5 and currentInterval is 40 ms, the fifth
     * sample cancels the task and reschedules at 80 ms, and the tenth does so again at 160 ms.
     * Fixed-interval samplers, and samplers holding no task, only increment the counter.
     */
    private void adjustSampling() {
        sampleCounter++;
        // only scheduled (not fixed interval) sampling backs off
        if (!fixedInterval) {
            if ((sampleCounter >= SnapshotManager2.samplingAdjustThreshold) && (scheduledTask != null)) {
                // The old task is cancelled before the replacement is scheduled at the doubled
                // rate.
                scheduledTask.cancel(false);
                currentInterval *= 2;
                scheduledTask = scheduler.schedule(this, currentInterval, currentInterval, AgentTimeUnit.MILLISECONDS);
                if ((scheduledTask == null) && (debugEnabled)) {
                    LOG.debug(String.format(MESSAGES[8], this));
                }
                sampleCounter = 0;
                qualityTracker.recordInterval(this.currentInterval,this.isActive());
            }
        }
    }

    /*
     * Stops the scheduled sampling; returns false if it was already stopped.
     */
    private boolean stop() {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format(MESSAGES[20], this.toString()));
        }
        // The compare-and-set lets stop take effect once; later calls only log and return false,
        // which reschedule uses to detect that the request was already stopped.
        if (stoppedFlag.compareAndSet(false, true)) {
            if (scheduledTask != null) {
                scheduledTask.cancel(false);
                scheduler.remove(this);
                clearTask();
            } else if (fixedInterval) {
                SCHEDULER_HELPER.unregister(this, scheduler);
            }
            qualityTracker.markStateChange();
            if (debugEnabled) {
                LOG.debug(String.format(MESSAGES[22], this));
            }

            return true;
        }
        if (debugEnabled) {
            LOG.debug(String.format(MESSAGES[21], this));
        }

        return false;
    }

    private void clearTask() {
        scheduledTask = null;
    }

    private boolean isDisabled() {
        return disabledFlag.get();
    }

    /**
     * Sets the disabled flag before stopping, so every entry point that checks isDisabled returns
     * early from then on; nothing in this class clears the flag again.
     */
    public void disable() {
        if (debugEnabled) {
            LOG.debug(String.format(MESSAGES[46], this));
        }
        disabledFlag.set(true);
        stop();
    }

    private boolean isStopped() {
        return this.stoppedFlag.get();
    }

    public boolean isActive() {
        return this.activeFlag.get();
    }

    @Override
    public boolean isSampling() {
        return true;
    }

    /**
     * Can be called repeatedly; each call sets active, restarts the timer at the current time and
     * records block data into pendingCallStacks, without checking the stopped or disabled flags.
     */
    @Override
    public void start() {
        if (debugEnabled) {
            LOG.debug(String.format(MESSAGES[16], this));
        }
        this.activeFlag.set(true);
        this.timer.set(Clock.now());
        recordBlockTime(pendingCallStacks);
        qualityTracker.markStateChange();
    }

    /*
     * Clears the active state; a later start is needed to capture again.
     */
    @Override
    public void end() {
        if (debugEnabled) {
            LOG.debug(String.format(MESSAGES[29], this));
        }
        // Only the call that moves active from true to false clears the buffer, zeroes the timer
        // and marks the end; repeated end calls stop here.
        if (!this.activeFlag.compareAndSet(true, false)) {
            return;
        }
        pendingCallStacks.clear();
        timer.set(0L);
        qualityTracker.markEnd();
    }

    /**
     * Suspending blocks periodic samples in run, while start keeps exit-call capture possible
     * through the active flag and timer.
     */
    @Override
    public void pauseSampling() {
        suspendedFlag.set(true);
        start();
    }

    @Override
    public void resumeSampling() {
        // end runs before the flag is cleared, so a resumed sampler stays inactive until the next
        // start.
        end();
        suspendedFlag.set(false);
    }

    /*
     * Indicates the quality of the current snapshot
     */
    public boolean hasQualityIssues() {
        return qualityTracker.hasQualityIssues();
    }

    /*
     * Stops sampling, flushes the pending record and hands a fresh snapshot to the call graph.
     */
    @Override
    public void reschedule() {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format(MESSAGES[3], this));
        }
        // start runs ahead of the disabled and stopped checks, so even a disabled or already
        // stopped sampler is marked active and its timer restarted.
        start();
        final CallStackSampler graph = callGraph;
        if ((graph == null) || (isDisabled())) {
            return;
        }
        // Ensure we are still working with the current request
        if (!stop()) {
            if (debugEnabled) {
                LOG.debug(String.format(MESSAGES[5], this));
            }
            return;
        }
        if (debugEnabled) {
            LOG.debug(String.format(MESSAGES[1], this));
        }

        if (canAcquireLock()) {
            try {

                // Flush any pending call stacks
                if (pendingSnapshot != null) {
                    graph.offer(pendingSnapshot);
                    pendingSnapshot = null;
                    if (debugEnabled) {
                        LOG.debug(String.format(MESSAGES[4], this));
                    }
                }
                // The closing snapshot goes through offerBlocking, while every other path in this
                // class uses offer.
                graph.offerBlocking(createSnapshot());
                if (debugEnabled) {
                    LOG.debug(String.format(MESSAGES[2], this));
                }
            } finally {
                releaseLock();
            }
        }
    }

    /*
     * Finishes the gathered snapshot data with a final reschedule
     * and releases the call graph.
     */
    public void finish(final SnapshotRequest snapReq) {
        if (debugEnabled) {
            LOG.debug(String.format(MESSAGES[43], this));
        }
        // A disabled sampler returns here without validating the request or releasing callGraph.
        if (isDisabled()) {
            LOG.warn(MESSAGES[39] + StringUtils.defaultIfNull(transaction.getTransactionName(), "") + MESSAGES[30]);
            return;
        }

        // reschedule performs the stop, the flush and the final capture; when sampling is already
        // stopped those steps are skipped.
        if (!isStopped()) {
            if (debugEnabled) {
                LOG.debug(String.format(MESSAGES[45], this));
            }
            reschedule();
        } else if (debugEnabled) {
            LOG.debug(String.format(MESSAGES[34], this));
        }

        try {
            // The request is flagged incomplete when its validator rejects the request id and
            // time.
            snapReq.setIncomplete(!snapReq.getValidator().validate(snapReq.getRequestId(), snapReq.getRequestTime()));
            // The graph is stopped before the reference is dropped in the finally block, which
            // runs even if validation or stopping throws.
            callGraph.stop();
        } finally {
            if (this.debugEnabled) {
                LOG.debug(transaction.getDescription() + MESSAGES[35] + snapReq.getRequestId() + MESSAGES[32] + elapsedTimeTimer + MESSAGES[37] + MESSAGES[42] + elapsedTimeStats + MESSAGES[36] + initialInterval + MESSAGES[33] + currentInterval + MESSAGES[37]
                        + (adaptive ? MESSAGES[38] : MESSAGES[31]) + MESSAGES[41] + (asynchronous ? MESSAGES[40] : MESSAGES[44]));
            }
            // release the call graph
            callGraph = null;
        }
    }

    /*
     * Doubles the depth interval until the accumulated sampling span
     * covers the given maximum.
     */
    private static int computeInterval(final int max, final int depth) {
        // With samplingAdjustThreshold 10, depth 10 and max 500: den starts at 100; 500 > 100 so
        // tmp becomes 20 and den 300; 500 > 300 so tmp becomes 40 and den 700; the loop ends and
        // 40 is returned. depth and the threshold must be positive, otherwise den never grows and
        // the loop does not end when max exceeds it.
        final int scale = SnapshotManager2.samplingAdjustThreshold;
        int tmp = depth;
        int den = tmp * scale;
        while (max > den) {
            tmp *= 2;
            den += (tmp * scale);
        }

        return tmp;
    }

    /**
     * Appends the time since the latest run start divided by 1000 once any run has happened, and a
     * marker when no per-instance task is held, which is the case for every fixed-interval sampler
     * and after stop.
     */
    public String describeState() {
        final StringBuilder sb = new StringBuilder(toString());
        if (runStartTime > 0) {
            sb.append(String.format(MESSAGES[15], ((Clock.now() - runStartTime) / 1000)));
        }
        if (this.scheduledTask == null) {
            sb.append(MESSAGES[14]);
        }

        return sb.toString();
    }

    @Override
    public String toString() {
        // Uses a fixed message in place of the graph once finish has dropped it.
        return String.format(MESSAGES[17], super.toString(), snapshotId, (callGraph != null ? callGraph.toString() : MESSAGES[18]));
    }

    public QualityTracker getQualityTracker() {
        return qualityTracker;
    }

    public TransactionContext4 getTransaction() {
        return transaction;
    }

    private boolean canAcquireLock() {
        return acquireLock(WAIT_TIMEOUT_SECONDS);
    }

    /**
     * A positive timeout makes a timed tryAcquire, while zero or negative waits without limit. An
     * interrupt is logged and reported as not acquired, so callers skip their work and do not call
     * releaseLock.
     */
    boolean acquireLock(final long timeoutInSeconds) {
        boolean acquired = false;
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format(MESSAGES[13], this));
        }

        try {
            if (timeoutInSeconds > 0) {
                acquired = runSemaphore.tryAcquire(timeoutInSeconds, TimeUnit.MICROSECONDS);
            } else {
                runSemaphore.acquire();
                acquired = true;
            }
        } catch (final InterruptedException ie) {
            LOG.error(String.format(MESSAGES[10], ie), ie);
        }

        if (!acquired) {
            LOG.warn(String.format(MESSAGES[12], this));
        } else if (LOG.isTraceEnabled()) {
            LOG.trace(String.format(MESSAGES[11], this));
        }

        return acquired;
    }

    /**
     * Must only follow a successful acquireLock; every caller in this class does so in a finally
     * block.
     */
    void releaseLock() {
        runSemaphore.release();
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format(MESSAGES[9], this));
        }
    }

    public Snapshot.CpuTimeCapture getCpuTimeCapture() {
        return cpuTimeCapture;
    }

    /**
     * Package-level access to the shared logger.
     */
    static Logger getLogger() {
        return LOG;
    }
}
