/*
 * Collects call-stack samples for one snapshot request into a bounded queue that a scheduled
 * CallGraphBuilder drains, and hands the resulting call graph back to the request. The constructor
 * sizes the queue, reads the wall-time and CPU-time flags and registers the sampler with
 * AgentContext. startSampling builds the builder, stores it in collectionHolder and schedules it;
 * producers then feed samples through offer or offerBlocking. The builder receives this sampler,
 * and the package-private shouldKeepCall, resolveFrame, submitGraph and finishCallGraph supply
 * frame filtering, frame resolution, partial submission and final completion. stop only marks the
 * current builder finished, while shutdown also sets the stopped flag, clears the queue, cancels
 * the task and drops the builder and the strong snapshot reference.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotStatsSource;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotRequest;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager2;
import com.fenvetra.ee.agent.appagent.kernel.KernelServiceLocator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.util.CallStackSampling;
import com.fenvetra.ee.agent.util.AgentContext;
import com.fenvetra.ee.agent.util.AgentCounters;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallElement;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ResolvedCall;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.spi.ConfigurationChangeEvent;
import com.fenvetra.ee.util.spi.ValueHolder;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ConfigSource;
import com.fenvetra.ee.util.spi.ConfigurationChangeEvent;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.ValueHolder;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A CallStackSampler collects samples for a single {@link SnapshotRequest}.
 */
public class CallStackSampler implements CallStackSampling {

    /**
     * Subdirectory created under the filter's key by openOutputFile to hold trace files.
     */
    public static final String dumpDirName;
    /**
     * How long offerBlocking waits for free queue space before it gives up and submits the partial
     * graph.
     */
    private static final int offerTimeoutSeconds = 30;
    /**
     * Set on a finished graph whenever at least one sample was dropped.
     */
    private static final String truncationMessage;
    private static final Logger LOG;
    private static final Logger traceLogger;
    /**
     * Shared by every sampler instance; resolveFrame is its only user here.
     */
    private static final CallResolver callResolver;
    /**
     * Message table filled by the static block; indices select log formats, the trace file name
     * parts and the constructor's exception text.
     */
    private static final String[] strings;

    /**
     * Passed to FileTraceRecorder so trace output carries the agent's name.
     */
    private final String agentName;
    /**
     * When the CallStackSampler is created.
     */
    private final long startTime = Clock.nanoTime();

    /**
     * Excluded packages found during the analysis of a snapshot.
     */
    private final Set<String> excludedPackages = new HashSet<String>();

    /**
     * Sample record handed to each new collection.
     */
    private final CallStackRecord sampleSource;

    /**
     * Read once from the transaction context in the constructor and forwarded to the resolver on
     * every resolveFrame call.
     */
    private final boolean collectWallTime;
    private final boolean collectCpuTime;

    /**
     * The latest active collection.
     */
    private ValueHolder<CallGraphBuilder> collectionHolder = (ValueHolder<CallGraphBuilder>) new ValueHolder();

    /**
     * Null until startSampling and again after cancelScheduledTask; isScheduledDone reports a null
     * task as done.
     */
    private ScheduledTask scheduledTask;

    /**
     * Supplies both the base directory for trace files and the include, list and exclude rules
     * used by isExcludedFrame and matchesFrameRule.
     */
    private final CallStackFilter classFilter;

    /**
     * Only used to schedule the builder at a fixed rate in startSampling.
     */
    private final ConfigSource scheduler;

    /**
     * Capacity is the constructor's bufferSize; the same queue instance is handed to the builder,
     * so offers here become its input.
     */
    private final BlockingQueue<CallStackRecord> pendingSamples;

    /**
     * Passed unchanged to each new builder.
     */
    private final RootNodeKey settings;

    /**
     * Volatile because producers read it on their own threads; only shutdown sets it, stop does
     * not.
     */
    private volatile boolean stopped = false;

    /**
     * Weak fallback used by finishCallGraph after releaseCollection has nulled the strong
     * reference below.
     */
    private WeakReference<SnapshotRequest> snapshotRef;
    /**
     * Strong reference cleared by releaseCollection; submitGraph and toString depend on it while
     * sampling runs.
     */
    private SnapshotRequest snapshot;

    /**
     * Held weakly here and also given to the builder, so the sampler does not keep the transaction
     * monitor reachable.
     */
    private final WeakReference<TransactionContext4> transactionMonitorRef;

    /**
     * Keeps track of samples dropped because the buffer is full.
     */
    private final ConfigurationChangeEvent droppedCounter = new ConfigurationChangeEvent(0);

    /**
     * CPU time capture enablement.
     */
    private final Snapshot.CpuTimeCapture cpuTimeCapture;

    /**
     * Captured at construction, so later log level changes do not affect this instance's debug
     * output.
     */
    private final boolean debugEnabled = LOG.isDebugEnabled();

    /**
     * @param persistedStackRecord
     *            must not be null
     * @param bufferSize
     *            capacity of the sample queue
     * @param scheduler
     *            schedules the sampling task
     * @param classFilter
     *            class name filter
     */
    public CallStackSampler(TransactionContext4 transactionMonitor, RootNodeKey settings, CallStackRecord persistedStackRecord,
            SnapshotRequest snapshotRequest, int bufferSize, Snapshot.CpuTimeCapture requestCpuTimeCapture,
            ConfigSource scheduler, CallStackFilter classFilter) {
        int counter = AgentCounters.counter;
        // A null record is rejected with IllegalStateException before any field is assigned or the
        // sampler is registered.
        if (persistedStackRecord == null) {
            throw new IllegalStateException(strings[14]);
        }
        this.settings = settings;
        this.sampleSource = persistedStackRecord;
        this.classFilter = classFilter;
        this.scheduler = scheduler;
        this.snapshot = snapshotRequest;
        this.snapshotRef = new WeakReference<SnapshotRequest>(snapshotRequest);
        this.cpuTimeCapture = requestCpuTimeCapture;
        this.agentName = KernelServiceLocator.getInstance().getAgentName();
        // LinkedBlockingQueue throws IllegalArgumentException when bufferSize is zero or negative,
        // so such sizes fail construction here.
        pendingSamples = new LinkedBlockingQueue<CallStackRecord>(bufferSize);

        transactionMonitorRef = new WeakReference<TransactionContext4>(transactionMonitor);
        // The monitor is dereferenced directly, so a null transactionMonitor fails here even
        // though only a weak reference is kept.
        TransactionContext runnerContext = transactionMonitor.getTransactionContext();
        collectWallTime = ReflectionUtil.isWallTimeEnabled(runnerContext);
        collectCpuTime = ReflectionUtil.isCpuTimeEnabled(runnerContext);

        if (debugEnabled && snapshotRequest != null) {
            LOG.debug(strings[16] + snapshotRequest.getRequestId() + strings[17] + snapshotRequest.getRequestGuid() + strings[15]
                    + snapshotRequest.getRequestType() + "");
        }

        // Registration happens last, after every final field is set.
        AgentContext.getInstance().register(this);
        if (AgentCounters.mode != 0) {
            AgentCounters.counter = counter + 1;
        }
    }

    public void startSampling(int sampleRate, TraceRecorder traceRecorder) {
        // After shutdown no builder is created and nothing is scheduled.
        if (isStopped()) {
            return;
        }

        TraceRecorder recorder = traceRecorder;
        // Without a supplied recorder the default is used; it is swapped for a file recorder only
        // when trace logging is on and the kernel is not restricted, and any failure opening the
        // file is logged at trace level and keeps the default.
        if (recorder == null) {
            recorder = DefaultTraceRecorder.INSTANCE;
            if (traceLogger.isTraceEnabled() && !AgentKernel.getInstance().isRestrictedMode()) {
                try {
                    PrintWriter writer = openOutputFile(classFilter.getKey());
                    recorder = new FileTraceRecorder(writer, agentName, snapshot.getRequestGuid());
                } catch (Exception ex) {
                    LOG.trace(strings[26] + snapshot.getRequestGuid() + "", ex);
                }
            }
        }

        CallGraphBuilder collection = new CallGraphBuilder(pendingSamples, sampleSource, settings, cpuTimeCapture,
                this, recorder, transactionMonitorRef);
        // Stored before scheduling so getCurrentCollection, stop and describe see the builder even
        // when schedule returns null. With sampleRate 10, the first run comes after 20 ms and
        // later runs every 10 ms.
        collectionHolder.set(collection);
        // First delay is twice the normal interval.
        scheduledTask = scheduler.schedule(collection, sampleRate * 2, sampleRate,
                AgentTimeUnit.MILLISECONDS);
        if (scheduledTask == null && debugEnabled) {
            LOG.debug(String.format(strings[28], collection));
            if (AgentCounters.counter == 0) {
                return;
            }
        }
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format(strings[27], toString(), collection.toString()));
        }
    }

    public CallGraphBuilder getCurrentCollection() {
        return collectionHolder.get();
    }

    /**
     * @param baseDir
     *            the parent directory
     * @return a new PrintWriter on the trace file
     */
    PrintWriter openOutputFile(String baseDir) throws IOException {
        //Open the output file for trace
        String ts = Clock.timestamp();

        //mkdirs {baseDir}/{dumpDirName}
        File dir = new File(baseDir, dumpDirName);

        // The mkdirs result is ignored; if the directory is missing, the PrintWriter constructor
        // throws FileNotFoundException, an IOException that startSampling catches.
        dir.mkdirs();

        // The name joins the current timestamp with fixed prefix and suffix parts from the message
        // table.
        String graphFileName = strings[13] + ts + strings[12] + strings[11];
        File graphFile = new File(dir, graphFileName);

        LOG.trace(strings[10] + graphFile + "");
        return new PrintWriter(graphFile);
    }

    public void onSampleDropped() {
        countDroppedSample();
    }

    public boolean isQueueFull() {
        // Only a momentary view: another producer can fill or a consumer drain the queue right
        // after this returns.
        return pendingSamples.remainingCapacity() == 0;
    }

    public boolean offer(CallStackRecord sample) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format(strings[1], toString()));
        }

        // Checks run in order stopped, empty sample, full queue; only the full-queue cases count
        // as dropped.
        if (isStopped()) {
            return false;
        }

        if (sample.isEmpty()) {
            return false;
        }

        // Counting the drop here avoids an offer attempt when no slot is free.
        if (0 == pendingSamples.remainingCapacity()) {
            countDroppedSample();
            return false;
        }

        if (debugEnabled) {
            LOG.debug(String.format(strings[0], this, sample));
        }

        // The offer can still fail if another producer took the last slot after the capacity
        // check, so that case is counted as a drop too; true is returned only when the sample was
        // enqueued.
        if (!pendingSamples.offer(sample)) {
            countDroppedSample();
            return false;
        } else {
            return true;
        }
    }

    public void offerBlocking(CallStackRecord sample) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format(strings[31], toString()));
        }

        if (isStopped()) {
            return;
        }

        try {
            // Blocks the caller for up to 30 seconds waiting for space.
            if (pendingSamples.offer(sample, offerTimeoutSeconds, TimeUnit.SECONDS)) {
                return;
            }
            // On timeout the sample is lost without touching droppedCounter, and the request's
            // current call graph is submitted instead.
            LOG.error(strings[32]);

            // snapshot is null once releaseCollection has run, which also guards submitGraph
            // against a null dereference.
            if (null != snapshot && !isStopped()) {
                // submit whatever we got so far
                submitGraph(snapshot.getCallGraph());
            }

        } catch (InterruptedException e) {
            // The sample is not queued; the interruption is only logged at debug level.
            LOG.debug(strings[33], e);
        }
    }

    public void stop() {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format(strings[29], toString()));
        }

        // stop leaves stopped false and the task scheduled; its only effect is marking the current
        // builder finished.
        if (isStopped()) {
            return;
        }

        // this ensures no more samples can be offered
        stopCurrentCollection();

        SnapshotRequest delegateSnapshot = snapshot;
        if (debugEnabled && delegateSnapshot != null) {
            LOG.debug(strings[30] + delegateSnapshot.getRequestId());
        }
    }

    public void shutdown() {
        if (debugEnabled) {
            LOG.debug(String.format(strings[6], this));
        }

        // this ensures no more samples can be offered
        stopped = true;

        stopCurrentCollection();

        // Queued samples that the builder has not drained yet are discarded.
        pendingSamples.clear();

        // Cancelling also releases the builder and the strong snapshot reference, so this must
        // come after stopCurrentCollection has read the holder.
        cancelScheduledTask();
    }

    private void stopCurrentCollection() {
        CallGraphBuilder collection = collectionHolder.get();
        if (null != collection) {
            collection.markFinished();
        }
    }

    void submitGraph(CallGraph callgraph) {
        if (debugEnabled) {
            LOG.debug(String.format(strings[7], this));
        }

        // The tag is the root element's text, a separator from the table, then its line number.
        CallElement rootElement = callgraph.getRoot();
        String uriTag = rootElement.toString() + strings[8] + rootElement.getLineNumber()
                + "";

        int elementCount = callgraph.getTotalElementCount();
        // Duration is measured from sampler construction, not from startSampling.
        long durationNS = Clock.nanoTime() - startTime;

        // Uses the strong reference, so callers must run before releaseCollection clears it.
        snapshot.submitCallGraph(uriTag, elementCount, durationNS, callgraph, true);
    }

    void cancelScheduledTask() {
        if (debugEnabled) {
            LOG.debug(String.format(strings[19], this));
        }
        if (scheduledTask != null) {
            // cancel(false) lets a run already in progress finish rather than interrupting it.
            scheduledTask.cancel(false);
            scheduledTask = null;
        }

        // The builder is released even when no task was ever scheduled.
        releaseCollection();
    }

    private void releaseCollection() {
        CallGraphBuilder collection;
        // getAndSet(null) empties the holder, so a later call finds null and skips the detach.
        if ((collection = collectionHolder.getAndSet(null)) != null) {
            if (debugEnabled) {
                LOG.debug(String.format(strings[9], this, collection));
            }
            collection.detach();
        }
        // Only the weak snapshotRef remains after this.
        this.snapshot = null;
    }

    void finishCallGraph(CallGraph callgraph) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format(strings[23], toString()));
        }

        // A truncation already set on the graph is kept; otherwise the flag becomes true exactly
        // when droppedCounter is above zero, e.g. 1 gives true plus the message, 0 gives false
        // with no message.
        if (!callgraph.isDataTruncated()) {
            boolean droppedSamples = droppedCounter.get() > 0;
            callgraph.setDataTruncated(droppedSamples);
            if (droppedSamples) {
                callgraph.setDataTruncationMessage(truncationMessage);
            }
        }

        // Packages collected by isExcludedFrame are joined into one string on the graph.
        if (!excludedPackages.isEmpty()) {
            callgraph.setExcludedPackages(StringUtils.join(excludedPackages));
        }

        if (debugEnabled) {
            LOG.debug(strings[21] + callgraph.getTotalElementCount() + strings[20]
                    + (Clock.nanoTime() - startTime) + strings[22]);
        }
        // Falls back to the weak reference because releaseCollection may already have nulled the
        // strong one.
        SnapshotRequest delegateSnapshot = snapshot;
        if (null == delegateSnapshot) {
            delegateSnapshot = snapshotRef.get();
        }
        if (null != delegateSnapshot) {
            delegateSnapshot.completeCallGraph(callgraph);
        }
    }

    /**
     * Folded call nodes (POJO and POCO) are not relevant for this check.
     * 
     * @param type
     * @return true if call type is neither POJO nor POCO
     */
    private boolean isRelevantCallType(CallType type) {
        return type != CallType.POJO && type != CallType.POCO;
    }

    /**
     * Rules are checked in order: an included class keeps the frame, then a listed class and
     * method pair keeps it, then an excluded class drops it and records its package; last, a fixed
     * name prefix drops the frame without recording a package.
     */
    private boolean isExcludedFrame(StackTraceElement frame) {
        String className = frame.getClassName();
        if (classFilter.isIncluded(className)) {
            return false;
        }
        String methodName = frame.getMethodName();
        if (classFilter.isListed(className, methodName)) {
            return false;
        }
        if (classFilter.isExcluded(className)) {
            String packageName = StringUtils.getPackageName(className);
            excludedPackages.add(packageName);
            return true;
        }
        return className.startsWith(strings[5]);
    }

    /**
     * Applies the filter's frame rule when
     * {@link SnapshotManager2#frameRulesEnabled} is set.
     * 
     * @param frame
     * @param stack
     * @param index
     *            the frame index
     * @return true if the filter matches the frame
     */
    private boolean matchesFrameRule(StackTraceElement frame, ReversedArray<StackTraceElement> stack,
            int index) {
        // The switch is a global static flag, so with it off no frame rule ever matches and only
        // isExcludedFrame can remove a frame.
        if (SnapshotManager2.frameRulesEnabled) {
            String className = frame.getClassName();
            return classFilter.shouldInclude(className, stack, index);
        }
        return false;
    }

    /**
     * @param element
     *            the relevant call element
     * @param frame
     *            the current frame (not null)
     * @param stack
     *            the call stack (not null)
     * @param index
     *            the index in call stack of current stack frame (possibly
     *            removed)
     * @return true if the call element is kept in the call graph
     */
    boolean shouldKeepCall(ResolvedCall element, StackTraceElement frame, ReversedArray<StackTraceElement> stack,
            int index) {
        // POJO and POCO calls are kept only if no filter removes the frame
        return isRelevantCallType(element.getCallType())
                || !(matchesFrameRule(frame, stack, index)) && !isExcludedFrame(frame);
    }

    /**
     * @param frame
     * @return the resolved call element
     */
    ResolvedCall resolveFrame(StackTraceElement frame) {
        // Resolution uses class, method and file name plus the two time flags; the frame's line
        // number is not passed.
        return callResolver.resolve(frame.getClassName(), frame.getMethodName(), frame.getFileName(), 
                collectCpuTime, collectWallTime);

    }

    private void countDroppedSample() {
        // The short-circuit makes the counter a flag: the first drop sees 0, increments to 1 and
        // logs once; every later drop sees 1 and skips both the increment and the log.
        if (0 == droppedCounter.get() && 1 == droppedCounter.incrementAndGet()) {
            LOG.debug(strings[18]);
        }
        // Global stats may be absent, in which case only the local flag is updated.
        SnapshotStatsSource mc = SnapshotManager2.getSnapshotStats();
        if (null != mc) {
            mc.incrementDroppedCallstackSamples();
        }
    }

    boolean isScheduledDone() {
        // No task, either never scheduled or already cancelled, counts as done.
        return scheduledTask != null ? scheduledTask.isDone() : true;
    }

    boolean isStopped() {
        return stopped;
    }

    @Override
    public boolean isEnabled() {
        // Always reports enabled, whatever the sampler's state.
        return true;
    }

    /**
     * Appends the builder's text when one is held, with extra markers for a missing task; with no
     * builder only one marker is appended.
     */
    public String describe() {
        StringBuilder buffer = new StringBuilder(toString());
        CallGraphBuilder collection = collectionHolder.get();
        if (collection != null) {
            buffer.append(strings[4]).append(collection.toString());
            if (scheduledTask == null) {
                buffer.append(strings[3]);
                if (0 != AgentCounters.counter) {
                    buffer.append(strings[2]);
                }
            }
        } else {
            buffer.append(strings[2]);
        }

        return buffer.toString();
    }

    @Override
    public String toString() {
        // After releaseCollection the snapshot is null, so a fixed placeholder from the table is
        // printed instead.
        return String.format(strings[24], super.toString(), snapshot != null ? snapshot.toString()
                : strings[25]);
    }

	static {
	// Initialises the message table, both loggers and the shared resolver in one place; every
	// string passes through toXorChars and then xorDecode.
	final String[] szA = new String[34];
	dumpDirName = xorDecode(toXorChars(""));
	truncationMessage = xorDecode(toXorChars(""));
	szA[ 0] = xorDecode(toXorChars(""));
	szA[ 1] = xorDecode(toXorChars(""));
	szA[ 2] = xorDecode(toXorChars(""));
	szA[ 3] = xorDecode(toXorChars(""));
	szA[ 4] = xorDecode(toXorChars(""));
	szA[ 5] = xorDecode(toXorChars(""));
	szA[ 6] = xorDecode(toXorChars(""));
	szA[ 7] = xorDecode(toXorChars(""));
	szA[ 8] = xorDecode(toXorChars(""));
	szA[ 9] = xorDecode(toXorChars(""));
	szA[ 10] = xorDecode(toXorChars(""));
	szA[ 11] = xorDecode(toXorChars(""));
	szA[ 12] = xorDecode(toXorChars(""));
	szA[ 13] = xorDecode(toXorChars(""));
	szA[ 14] = xorDecode(toXorChars(""));
	szA[ 15] = xorDecode(toXorChars(""));
	szA[ 16] = xorDecode(toXorChars(""));
	szA[ 17] = xorDecode(toXorChars(""));
	szA[ 18] = xorDecode(toXorChars(""));
	szA[ 19] = xorDecode(toXorChars(""));
	szA[ 20] = xorDecode(toXorChars(""));
	szA[ 21] = xorDecode(toXorChars(""));
	szA[ 22] = xorDecode(toXorChars(""));
	szA[ 23] = xorDecode(toXorChars(""));
	szA[ 24] = xorDecode(toXorChars(""));
	szA[ 25] = xorDecode(toXorChars(""));
	szA[ 26] = xorDecode(toXorChars(""));
	szA[ 27] = xorDecode(toXorChars(""));
	szA[ 28] = xorDecode(toXorChars(""));
	szA[ 29] = xorDecode(toXorChars(""));
	szA[ 30] = xorDecode(toXorChars(""));
	szA[ 31] = xorDecode(toXorChars(""));
	szA[ 32] = xorDecode(toXorChars(""));
	szA[ 33] = xorDecode(toXorChars(""));
		strings = szA;
	LOG = Logger.getLogger(xorDecode(toXorChars("")));
	traceLogger = Logger.getLogger(xorDecode(toXorChars("")));
	callResolver = new CallResolver();
	}

	/**
	 * Only a one-character input is changed, by XOR with 59; longer inputs are returned as their
	 * plain character arrays.
	 */
	private static char[] toXorChars(String s)
	{
		char[] chars = s.toCharArray();

		if (chars.length == 1)
		{
			chars[0] ^= 59;
		}

		return chars;
	}

	/**
	 * XORs each character with one of five keys chosen by its index modulo 5, e.g. index 7 gives 7
	 * % 5 = 2 and key 28.
	 */
	private static String xorDecode(char[] chars)
	{
		int length = chars.length;

		for (int i = 0; i < length; ++i)
		{
			char c = chars[i];
			int key = 0;

			switch (i % 5)
			{
				case 0: key = 81; break;
				case 1: key = 124; break;
				case 2: key = 28; break;
				case 3: key = 88; break;
				default: key = 59;
			}

			chars[i] = (char) (c ^ key);

		}

		// Interning returns the shared canonical instance of each resulting string.
		return new String(chars).intern();
	}

}
