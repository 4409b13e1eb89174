/*
 * Builds one transaction's call graph, a tree of CallElement nodes, by comparing successive
 * sampled call stacks taken from a queue. Each run() call first builds the root and the first
 * chain of children from the pending record, then merges every queued sample against the previous
 * one. For each sample, markCommonFrames finds where the two stacks diverge, appendNewFrames
 * closes the previous sample's frames below that point, and appendSampleFrames hangs the new
 * sample's frames beneath the deepest matched node. These three steps share rootIndex,
 * currentIndex and matchCount, so they must run in that order. Once the queue is empty and a stop
 * is requested, the last open frames are closed, times may be re-aggregated, and the graph is
 * handed to the sampler.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JdbcExitCallSupport;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.util.CallStackSampling;
import com.fenvetra.ee.agent.util.AgentContext;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallElement;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallElementPool;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ContentionInfo;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ResolvedCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ResolvedCallPool;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.util.org.apache.log4j.Logger;
import com.fenvetra.ee.util.javaspecific.CleanupHook;
import com.fenvetra.ee.util.collections.CollectionUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.BlockingQueue;

/**
 * Samples are merged into the graph only from run(); the constructor registers each instance with
 * AgentContext.
 */
public class CallGraphBuilder implements CleanupHook, CallStackSampling {
    private static final Logger log;
    private static final String[] messages;

    /**
     * Sample records are consumed in arrival order; their ids act as millisecond timestamps and
     * must not decrease, or the graph is rebuilt.
     */
    private final BlockingQueue<CallStackRecord> queue;
    /**
     * Identifies the root frame by primary (class) and secondary (method) name, and its
     * RootNodeType decides how the root index is chosen.
     */
    private final RootNodeKey rootSpec;
    /**
     * Not final because detach() clears it; run() reads it once into a local so a concurrent
     * detach cannot null it mid-run.
     */
    private CallStackSampler sampler;

    private final TraceRecorder tracer;
    /**
     * Held weakly so the builder does not keep the transaction alive; a cleared reference is
     * treated as a stop request.
     */
    private final WeakReference<TransactionContext4> transactionRef;
    /**
     * Decides which CPU-time flags the graph carries and whether block and wait times are
     * re-estimated at the end.
     */
    private final Snapshot.CpuTimeCapture cpuTimeCapture;
    private final boolean debugEnabled;

    private CallGraph callGraph;
    /**
     * Element that a blocked sample attached an open ContentionInfo to; it is closed at the next
     * sample's id if the previous sample held a lock name.
     */
    private CallElement pendingElement;

    /**
     * Last sample merged into the graph; each new sample is compared against it, and finishGraph
     * closes frames with its values.
     */
    private CallStackRecord previous = null;
    /**
     * First sample of a graph not yet turned into a root; non-null means run() must build the
     * graph before merging, including after restartWith.
     */
    private CallStackRecord pending;

    /**
     * Index of the root frame in the record's frames as read through getReversed; frames above it
     * are compared and attached.
     */
    private int rootIndex;
    /**
     * First frame index at which the previous and current samples differ, as set by
     * markCommonFrames and read by both append methods.
     */
    private int currentIndex;
    /**
     * Number of graph levels, root included, that both samples share; getAncestor uses it as a
     * depth, so 1 means only the root matches.
     */
    private int matchCount;

    /**
     * Cleared once a graph is built from the pending record; while set, processQueuedSamples does
     * not close frames of the previous sample.
     */
    private boolean first = true;
    /**
     * Volatile so that a markFinished call made on another thread is seen by run and by the
     * queue-draining loop.
     */
    private volatile boolean finished = false;

    public CallGraphBuilder(
            BlockingQueue<CallStackRecord> queue,
            CallStackRecord pending,
            RootNodeKey rootSpec,
            Snapshot.CpuTimeCapture cpuTimeCapture,
            CallStackSampler sampler,
            TraceRecorder tracer,
            WeakReference<TransactionContext4> transactionRef) {

        // The debug level is read once here; later log-level changes do not affect the
        // debugEnabled checks in this instance.
        boolean debugEnabled = (this.debugEnabled = log.isDebugEnabled());
        if (debugEnabled) {
            log.debug(String.format(messages[49], this, sampler));
        }

        this.queue = queue;
        this.pending = pending;
        this.rootSpec = rootSpec;
        this.sampler = sampler;
        this.cpuTimeCapture = cpuTimeCapture;
        this.tracer = tracer;
        this.transactionRef = transactionRef;
        AgentContext.getInstance().register(this);
    }

    public void run() {
        if (log.isTraceEnabled()) {
            log.trace(String.format(messages[1], this.toString()));
        }

        // Local copy so the whole run uses one sampler even if detach() runs concurrently.
        CallStackSampler currentSampler = this.sampler;

        // A detached or stopped sampler makes run() a no-op.
        if (currentSampler != null && !currentSampler.isStopped()) {
            try {
                if (this.pending != null) {
                    // Nothing queued and the transaction is over: no second sample will ever come,
                    // so scheduling is cancelled without building a graph.
                    if (this.queue.isEmpty() && this.isStopRequested()) {
                        log.warn(String.format(messages[7], this));
                        currentSampler.cancelScheduledTask();
                        return;
                    }
                    // The graph is built only once at least one further sample is queued;
                    // otherwise the next scheduled run tries again.
                    if (CollectionUtil.size(this.queue) == 0) {
                        if (this.debugEnabled) {
                            log.debug(String.format(messages[6], this));
                        }
                        return;
                    }
                    this.buildInitialGraph(currentSampler);
                }
                // True only when an out-of-order sample reset the graph; the rest is skipped, and
                // the next run rebuilds from the new pending record.
                if (this.processQueuedSamples(currentSampler)) {
                    if (this.debugEnabled) {
                        log.debug(String.format(messages[2], this));
                    }
                    return;
                }

                // An oversized graph is submitted now, but building continues in later runs.
                if (this.exceedsElementLimit() || this.shouldEstimate()) {
                    if (this.debugEnabled) {
                        log.debug(String.format(messages[5], this));
                    }
                    currentSampler.submitGraph(this.callGraph);
                }

                // Finalizing needs both an empty queue and a stop request, so no sample arriving
                // before the stop is lost.
                if (this.queue.isEmpty() && this.isStopRequested()) {
                    if (this.debugEnabled) {
                        log.debug(String.format(messages[4], this));
                    }
                    this.finishAndReport(currentSampler);
                    currentSampler.cancelScheduledTask();
                }
            } catch (Throwable exception) {
                log.warn(String.format(messages[3], this, this.queue.size()), exception);
                this.tracer.recordError(exception);
                if (this.callGraph != null && this.callGraph.getRoot() != null) {
                    currentSampler.submitGraph(this.callGraph);
                }
                this.queue.clear();
                return;
            } finally {
                // Runs on every exit from the try block, including the early returns.
                this.tracer.endRun();
            }
            return;
        }
    }

    /**
     * A stop is requested when markFinished was called, the transaction has been collected, or the
     * transaction is no longer active.
     */
    private boolean isStopRequested() {
        if (this.finished) return true;
        TransactionContext4 transaction = this.transactionRef.get();
        if (transaction == null) {
            log.warn(String.format(messages[8], this));
            return true;
        } else {
            if (transaction.isActive()) return false;
            log.warn(String.format(messages[9], this, transaction));
            return true;
        }
    }

    private void buildInitialGraph(CallStackSampler currentSampler) {
        if (log.isTraceEnabled()) {
            log.trace(String.format(messages[34], this.toString()));
        }

        // Only one of these flags is set, and only for BLOCK_WAIT_CPU; NONE leaves both clear.
        this.tracer.recordSample(messages[36], this.pending);

        this.callGraph = new CallGraph();
        // CPU time is enabled for every capture mode except NONE, while extended CPU time needs
        // BLOCK_WAIT_CPU.
        this.callGraph.setCpuTimeEnabled(this.cpuTimeCapture != Snapshot.CpuTimeCapture.NONE);
        this.callGraph.setExtendedCpuTimeEnabled(this.cpuTimeCapture == Snapshot.CpuTimeCapture.BLOCK_WAIT_CPU);

        this.attachRoot(this.pending, currentSampler);

        // Only the root is matched, so appendSampleFrames attaches at getAncestor(0), the root
        // itself, starting from the frame just after the root.
        this.matchCount = 1;
        this.currentIndex = this.rootIndex + 1;

        this.appendSampleFrames(this.pending, currentSampler);
        this.tracer.recordGraph(this.callGraph, this.cpuTimeCapture);
        // The pending record becomes the baseline for the next queued sample and is cleared so
        // later runs skip rebuilding.
        this.previous = this.pending;
        this.pending = null;
        this.first = false;

        if (this.debugEnabled)
            log.debug(String.format(messages[35], this));

    }

    private void attachRoot(CallStackRecord record, CallStackSampler currentSampler) {
        boolean flowFlag = AgentFlags.flowFlag;

        this.tracer.recordStep(messages[47]);

        boolean matched = false;
        int rootFrameIndex = 0;

        search:
        {
            // A ROOT-type spec matches without scanning, leaving the root at index 0.
            if (this.getRootNodeType() == RootNodeType.ROOT) {
                matched = true;
                if (!flowFlag) {
                    break search;
                }
            }
            // Scans from index 0 and stops at the first frame whose class and method equal the
            // root spec.
            int i = 0;
            while (i < record.getStackFrames().size()) {
                if (this.isRootFrame(record.getStackFrames().getReversed(i))) {
                    matched = true;
                    rootFrameIndex = i;
                    if (!flowFlag) {
                        break;
                    }
                }
                ++i;
                if (flowFlag) break;
            }
        }

        if (matched) {
            // For INTERCEPTOR specs the root sits one frame before the match, so a match at index
            // 3 gives a root index of 2.
            this.rootIndex = this.adjustRootIndex(rootFrameIndex);
            StackTraceElement rootFrame = record.getStackFrames().getReversed(this.rootIndex);

            CallElement rootElement = this.createElement(rootFrame, currentSampler.resolveFrame(rootFrame));
            this.callGraph.setRoot(rootElement);
            // The record id becomes the root's start time, and its cumulative block, wait and CPU
            // values are stored so setElementTimes can later subtract them.
            this.callGraph.getRoot().setStartTimeInMilliSecs(record.getId());
            this.callGraph.getRoot().setBlockTime(record.getBlockedTime());
            this.callGraph.getRoot().setWaitTime(record.getWaitedTime());
            this.callGraph.getRoot().setCpuTime(record.getCpuTime());

            this.tracer.recordRoot(rootFrame, this.rootIndex);

            if (!flowFlag) {
                return;
            }
        }
        // Reached when no frame matches the spec; the exception ends the run through run()'s catch
        // block.
        throw new IllegalStateException(this.rootSpec + messages[46] + record.getStackFrames());
    }

    private int adjustRootIndex(int rootIndex) {
        return this.getRootNodeType() == RootNodeType.INTERCEPTOR ? rootIndex - 1 : rootIndex;
    }

    private boolean processQueuedSamples(CallStackSampler currentSampler) {
        boolean flowFlag = AgentFlags.flowFlag;

        if (log.isTraceEnabled()) {
            log.trace(String.format(messages[45], this.toString()));
        }

        // Drains what is currently queued; an empty poll ends the loop even while the builder is
        // not finished.
        while (!this.queue.isEmpty() || !this.finished) {
            CallStackRecord current = this.queue.poll();
            if (current == null && !flowFlag) {
                break;
            }
            // A sample older than the previous one cannot be merged, so the graph is discarded and
            // the sample becomes the new pending root record.
            if (this.previous != null && this.previous.getId() > current.getId()) {
                if (this.debugEnabled) {
                    log.debug(String.format(messages[44], this, current.getId(), this.previous.getId()));
                }
                this.restartWith(current);

                return true;
            }

            this.tracer.recordSample(messages[43], current);

            // The previous sample waited on a lock, so the contention it opened ends at this
            // sample's timestamp.
            if (this.previous.getLockName() != null && this.pendingElement != null) {
                this.closeContentionInfo(this.pendingElement, current.getId());
                this.pendingElement = null;
            }

            // markCommonFrames must run first because both append calls read the currentIndex and
            // matchCount it sets.
            this.markCommonFrames(this.previous, current, currentSampler);
            if (!this.first) {
                this.appendNewFrames(this.previous, current, currentSampler);
            }

            this.tracer.recordGraph(this.callGraph, this.cpuTimeCapture);
            // New frames are added after old ones are closed, so the last-child chain followed by
            // getAncestor points at live nodes.
            this.appendSampleFrames(current, currentSampler);

            this.tracer.recordGraph(this.callGraph, this.cpuTimeCapture);
            this.previous = current;
            if (this.first) {
                this.first = false;
            }
            if (flowFlag) {
                break;
            }
        }

        return false;
    }

    void restartWith(CallStackRecord newInitial) {
        if (this.debugEnabled) {
            log.debug(String.format(messages[16], this));
        }

        // Every element is returned to the pool before the graph reference is dropped; the old
        // graph must not be used afterwards.
        if (this.callGraph != null && this.callGraph.getRoot() != null) {
            this.flattenTree();
        }

        this.callGraph = null;
        this.rootIndex = 0;
        this.currentIndex = 0;
        this.matchCount = 0;
        this.previous = null;
        // The out-of-order sample becomes the record the next run builds a fresh root from.
        this.pending = newInitial;
        this.first = true;
        this.pendingElement = null;

        this.tracer.recordStep(messages[15]);
    }

    void flattenTree() {
        boolean flowFlag = AgentFlags.flowFlag;
        // An explicit stack avoids recursion depth limits on deep graphs; each node's children are
        // read before the node is recycled.
        Stack stack = new Stack();
        stack.push(this.callGraph.getRoot());

        while (!stack.isEmpty()) {
            CallElement element = (CallElement) stack.pop();
            element.flatten();

            CallElement[] children = element.getChildren();

            int i = 0;
            while (i < children.length) {
                stack.push(children[i]);

                ++i;
                if (flowFlag) break;
            }
            // Recycled only after its children were pushed, since the pool may reuse the element.
            CallElementPool.recycle(element);
            if (flowFlag) return;
        }
    }

    private void markCommonFrames(CallStackRecord previous, CallStackRecord newOne, CallStackSampler currentSampler) {
        boolean flowFlag = AgentFlags.flowFlag;

        this.tracer.recordStep(messages[14]);

        this.currentIndex = 0;
        this.matchCount = 1;

        ReversedArray previousStack = previous.getStackFrames();
        ReversedArray newOneStack = newOne.getStackFrames();
        // Comparison starts just below the root; frames up to the root are assumed shared.
        this.currentIndex = this.rootIndex + 1;

        // Walks both stacks in step until class or method differ or either stack ends; line
        // numbers are ignored.
        while (this.currentIndex < previousStack.size() && this.currentIndex < newOneStack.size()) {
            StackTraceElement previousFrame = (StackTraceElement) previousStack.getReversed(this.currentIndex);
            StackTraceElement newFrame = (StackTraceElement) newOneStack.getReversed(this.currentIndex);
            if (!this.isSameMethod(previousFrame, newFrame)) {
                this.tracer.recordFrame(messages[13], newFrame);
                if (!flowFlag) {
                    break;
                }
            }

            ResolvedCall resolved = currentSampler.resolveFrame(previousFrame);
            // Only frames that became graph nodes, kept by the sampler or carrying a loop count,
            // add a level. With the root at 0, frames 1 to 4 equal and only 1 and 3 kept,
            // matchCount ends at 3 and currentIndex at 5.
            if (currentSampler.shouldKeepCall(resolved, previousFrame, previousStack, this.currentIndex)
                    || previous.hasCount(previousFrame.getClassName(), previousFrame.getMethodName())) {
                ++this.matchCount;
            }

            // The resolved call is needed only for the keep decision, so it goes straight back to
            // its pool.
            ResolvedCallPool.recycle(resolved);
            // Loop counts of frames still on the stack move to the new record so they are applied
            // when the frame finally closes.
            if (previous.hasCount(previousFrame.getClassName(), previousFrame.getMethodName())) {
                int remaining = previous.removeCount(previousFrame.getClassName(), previousFrame.getMethodName());
                if (remaining > 0) {
                    newOne.addCount(previousFrame.getClassName(), previousFrame.getMethodName(), remaining);
                }
            }
            ++this.currentIndex;
            if (flowFlag) break;
        }
        this.tracer.recordPosition(this.currentIndex, this.matchCount);

    }

    /**
     * Closes the previous sample's frames from currentIndex onward, which have left the stack,
     * setting their durations from newRecord's values.
     */
    private void appendNewFrames(CallStackRecord old, CallStackRecord newRecord, CallStackSampler currentSampler) {
        boolean flowFlag = AgentFlags.flowFlag;

        this.tracer.recordStep(messages[18]);

        ReversedArray stack = old.getStackFrames();
        this.tracer.recordFlag(messages[20], this.currentIndex < stack.size());
        if (this.currentIndex < stack.size()) {
            // The first node below the matched chain, matchCount levels under the root,
            // corresponds to the first kept frame at currentIndex.
            CallElement lastSubGraph = this.getAncestor(this.matchCount);

            int k = this.currentIndex;
            do {
                if (k >= stack.size() || lastSubGraph == null && !flowFlag) {
                    return;
                }
                StackTraceElement element = (StackTraceElement) stack.getReversed(k);
                ResolvedCall resolved = currentSampler.resolveFrame(element);
                // The same keep test as appendSampleFrames, so each kept frame lines up with the
                // node created for it; filtered frames do not advance down the graph.
                if (currentSampler.shouldKeepCall(resolved, element, stack, k)
                        || old.hasCount(element.getClassName(), element.getMethodName())) {
                    this.tracer.recordElement(messages[19], lastSubGraph);

                    // Durations are the differences between newRecord and the values stored when
                    // the node was created.
                    this.setElementTimes(newRecord, lastSubGraph);
                    lastSubGraph.flatten();

                    // A remaining loop count above zero marks the node as a loop with that count.
                    if (old.hasCount(element.getClassName(), element.getMethodName())) {
                        int remaining1 = old.removeCount(element.getClassName(), element.getMethodName());
                        if (remaining1 > 0) {
                            lastSubGraph.setLoop(true);
                            lastSubGraph.setLoopCount(remaining1);
                        }
                    }
                    this.closeContentionInfo(lastSubGraph, newRecord.getId());
                    lastSubGraph.setClosed();
                    // Moves down the last-child chain; when it runs out the method returns.
                    lastSubGraph = lastSubGraph.getLastChild();

                    if (flowFlag) this.tracer.recordFrame(messages[17], element);
                } else {
                    this.tracer.recordFrame(messages[17], element);
                }
                ResolvedCallPool.recycle(resolved);

                ++k;
            } while (!flowFlag);
        }
    }

    private void appendSampleFrames(CallStackRecord newOne, CallStackSampler currentSampler) {
        int j;
        boolean flowFlag = AgentFlags.flowFlag;
        this.tracer.recordStep(messages[33]);

        ReversedArray stack = newOne.getStackFrames();
        this.tracer.recordFlag(messages[30], this.currentIndex < stack.size());
        // Parent for new frames is the deepest shared node, matchCount - 1 levels below the root
        // because matchCount counts the root.
        CallElement lastSubGraph = this.getAncestor((this.matchCount - 1));

        // New kept frames form a single chain, each the child of the one before; a stack with kept
        // frames A and C and a filtered B after the divergence point adds A, then C under A.
        if (lastSubGraph != null && this.currentIndex < stack.size()) {
            int k = this.currentIndex;

            do {
                if (k >= stack.size()) {
                    break;
                }
                StackTraceElement stackFrame = (StackTraceElement) stack.getReversed(k);
                ResolvedCall call = currentSampler.resolveFrame(stackFrame);
                if (!currentSampler.shouldKeepCall(call, stackFrame, stack, k)
                        && !newOne.hasCount(stackFrame.getClassName(), stackFrame.getMethodName())) {
                    ResolvedCallPool.recycle(call);
                    this.tracer.recordFrame(messages[17], stackFrame);
                } else {
                    CallElement child = this.createElement(stackFrame, call);
                    // Children store the sample's cumulative block, wait and CPU values, and later
                    // closes subtract these to get per-node amounts.
                    child.setStartTimeInMilliSecs(newOne.getId());
                    child.setBlockTime(newOne.getBlockedTime());
                    child.setWaitTime(newOne.getWaitedTime());
                    child.setCpuTime(newOne.getCpuTime());
                    lastSubGraph.addChild(child);

                    this.tracer.recordChild(lastSubGraph, child);
                    lastSubGraph = child;
                    if (flowFlag) {
                        ResolvedCallPool.recycle(call);
                        this.tracer.recordFrame(messages[17], stackFrame);
                    }
                }
                ++k;
            } while (!flowFlag);
        }
        // Without a parent nothing is attached; at debug level both stacks, the graph's last-child
        // chain and the indices are logged for diagnosis.
        if (lastSubGraph == null && log.isDebugEnabled()) {
            log.warn(messages[26]);
            int l = 0;

            while ((newOne != null && l < newOne.getStackFrames().size())) {
                StackTraceElement elem = newOne.getStackFrames().getReversed(l);

                if (elem != null)
                    log.warn(elem.toString());
                l++;

                if (flowFlag)
                    break;
            }
            log.warn(messages[32]);
            l = 0;

            while (previous != null && l < previous.getStackFrames().size()) {
                StackTraceElement elem = previous.getStackFrames().getReversed(l);

                if (elem != null)
                    log.warn(elem.toString());
                l++;

                if (flowFlag)
                    break;
            }
            log.warn(messages[31]);

            if (this.callGraph != null) {
                CallElement cle = this.callGraph.getRoot();

                while (cle != null) {
                    log.warn(cle.toString());
                    cle = cle.getLastChild();

                    if (flowFlag)
                        break;
                }
            }
            log.warn(messages[27] + this.matchCount + messages[28] + this.currentIndex + messages[29]);
            return;

        } else if (lastSubGraph == null) {
            return;
        }

        // For a blocked sample, the deepest node records contention at the frame at the last index
        // and is remembered so the next sample can close it.
        if (newOne.isBlocked()) {
            this.pendingElement = lastSubGraph;
            j = newOne.getStackFrames().size() - 1;

            if (j >= 0) {
                this.addContentionInfo(lastSubGraph, newOne.getLockOwnerName(), newOne.getLockName(), newOne.getId(), newOne.getStackFrames().getReversed(j).getClassName(),
                        newOne.getStackFrames().getReversed(j).getMethodName(),
                        newOne.getStackFrames().getReversed(j).getLineNumber());
            }
        }

        SnapshotExitCall exitCall;

        // The exit call is attached to the deepest node of this sample and marked as added to the
        // call graph.
        if (newOne.getExitCall() != null) {
            exitCall = newOne.getExitCall();
            JdbcExitCallSupport.prepareExitCall(exitCall, true);
            exitCall.setAddedToCG(true);

            exitCall.setCallingMethod(lastSubGraph.getClassName() + "" + lastSubGraph.getMethodName() + "" + lastSubGraph.getLineNumber());

            lastSubGraph.addExitCall(exitCall);
            this.tracer.recordExitCall(lastSubGraph, newOne.getExitCall());

            // Nested asynchronous calls are attached to the same node as their parent exit call.
            if (exitCall.hasNestedAsyncCalls()) {
                j = 0;

                while (j < exitCall.getNestedAsyncCalls().size()) {
                    SnapshotExitCall nested = (SnapshotExitCall) exitCall.getNestedAsyncCalls().get(j);
                    lastSubGraph.addExitCall(nested);
                    this.tracer.recordExitCall(lastSubGraph, nested);
                    j++;
                    if (flowFlag)
                        break;
                }
            }
        }

        // The thread reference is recorded on the deepest node as a service endpoint id.
        if (newOne.hasThreadRef()) {
            lastSubGraph.addServiceEndPointId(newOne.getThreadRef());
        }
    }

    private void addContentionInfo(CallElement element, String owner, String lock, long start, String className, String methodName, int line) {
        if (element == null)
            return;
        String lockName = lock;
        if (this.debugEnabled)
            log.debug(messages[11] + lockName + messages[12] + owner + messages[10] + start);

        // Created with only a start time; closeContentionInfo treats entries whose end time is
        // negative as still open.
        ContentionInfo ci = new ContentionInfo();
        ci.setLockName(lockName);
        ci.setThreadOwner(owner);
        ci.setStartTime(start);
        ci.setClassName(className);
        ci.setMethodName(methodName);
        ci.setLineNumber(line);

        element.addBlockingInfo(ci);
    }

    /**
     * Sets the end time on open entries, walking the lock list from newest to oldest and stopping
     * at the first entry already closed.
     */
    private void closeContentionInfo(CallElement element, long closeTimeStamp) {
        boolean flowFlag = AgentFlags.flowFlag;

        if (!element.hasContentionInfo()) {
            return;
        }
        List t = element.getLockList();
        if (t.size() <= 0) {
            return;
        }

        int i = 1;
        while (i <= t.size()) {
            ContentionInfo ci = (ContentionInfo) t.get(t.size() - i);

            if (ci.getEndTime() >= 0L) {
                return;
            }
            // More than one open entry means earlier contention was never closed, which is logged
            // as a warning.
            if (i > 1)
                log.warn(messages[38] + ci.getLockName() + messages[39] + ci.getStartTime());
            if (this.debugEnabled) {
                log.debug(String.format(messages[37], ci.getLockName(), ci.getThreadOwner(),
                        closeTimeStamp - ci.getStartTime()));
            }
            ci.setEndTime(closeTimeStamp);
            ++i;

            if (flowFlag)
                break;
        }
    }

    /**
     * Treats the last sample as followed by a stack holding only the root: matching restarts at
     * the root, so every node below it is closed.
     */
    private void finishGraph(CallStackRecord lastStack, CallStackSampler currentSampler) {
        this.tracer.recordStep(messages[0]);

        this.matchCount = 1;
        this.currentIndex = this.rootIndex + 1;

        // Passing the same record twice measures all closing durations up to the last sample's own
        // id and counters.
        this.appendNewFrames(lastStack, lastStack, currentSampler);

        CallElement rootElement = this.callGraph.getRoot();
        this.setElementTimes(lastStack, rootElement);
        rootElement.flatten();
        rootElement.setClosed();
    }

    /**
     * Per-node durations are deltas of the record's cumulative values against those saved at
     * creation. Start 1000 and record 1250 give 250; block 40 to 100 gives 60, but a block delta
     * above 250 becomes 0.
     */
    private void setElementTimes(CallStackRecord record, CallElement element) {
        int timeSpent = this.clampDelta(record.getId(), element.getStartTimeInMilliSecs(), Integer.MAX_VALUE);

        element.setTimeSpentInMilliSec(timeSpent);
        element.setBlockTime(this.clampDelta(record.getBlockedTime(), element.getBlockTime(), timeSpent));
        element.setWaitTime(this.clampDelta(record.getWaitedTime(), element.getWaitTime(), timeSpent));
        element.setCpuTime(this.clampDelta(record.getCpuTime(), element.getCpuTime(), timeSpent));
        this.closeContentionInfo(element, record.getId());
    }

    /**
     * Sums end minus start over every contention entry and overwrites the element's block time
     * with that total.
     */
    private long computeBlockTime(CallElement element) {
        boolean flowFlag = AgentFlags.flowFlag;
        long blockTime = 0L;
        ArrayList resources = element.getLockList();

        int i = 0;
        while (resources != null && i < resources.size()) {
            ContentionInfo contentionInfo = (ContentionInfo) resources.get(i);
            blockTime += (contentionInfo.getEndTime() - contentionInfo.getStartTime());

            ++i;
            if (flowFlag)
                break;
        }

        element.setBlockTime(blockTime);
        return blockTime;
    }

    /**
     * Applies only to class and method pairs listed in CallStackRules. With 500 ms spent, a last
     * child of 200, CPU 100 and block 50, self time is 150; a non-positive result gives 0.
     */
    private long computeSelfTime(CallElement element) {
        if (CallStackRules.isListedPair(element.getClassName(), element.getMethodName())) {
            long elapsed = element.getLastChild() == null ? element.getTimeSpentInMilliSec() : element.getTimeSpentInMilliSec() - element.getLastChild().getTimeSpentInMilliSec();

            long selfTime = elapsed - element.getCpuTime() - element.getBlockTime();

            if (selfTime > 0L) {
                return selfTime;
            }
        }

        return 0L;
    }

    /**
     * Out-of-range deltas become 0 rather than being capped: with a limit of 250, a delta of 300
     * or of -5 both yield 0.
     */
    private int clampDelta(long current, long before, int defaultValue) {
        long delta = current - before;

        return delta > defaultValue || delta < 0L ? 0 : (int) delta;
    }

    private RootNodeType getRootNodeType() {
        return this.rootSpec.getType();
    }

    private boolean exceedsElementLimit() {
        // The count is raised by createElement for every node in the current graph.
        return this.callGraph.getTotalElementCount() > SnapshotManager2.maxCallGraphElements;
    }

    private boolean shouldEstimate() {
        return false;
    }

    private CallElement createElement(StackTraceElement rootFrame, ResolvedCall resolved) {
        // Every node is counted and taken from CallElementPool; flattenTree returns them to it.
        this.callGraph.setTotalElementCount((this.callGraph.getTotalElementCount() + 1));

        CallElement element = CallElementPool.obtain();
        element.setResolvedCall(resolved);
        element.setClassName(rootFrame.getClassName());
        element.setMethodName(rootFrame.getMethodName());
        element.setLineNumber(rootFrame.getLineNumber());

        return element;
    }

    /**
     * Follows last-child links depth times from the root; depth 0 returns the root, and a chain
     * shorter than depth stops early.
     */
    private CallElement getAncestor(int depth) {
        boolean flowFlag = AgentFlags.flowFlag;
        CallElement lastSubGraph = this.callGraph.getRoot();

        int i = 0;
        while (i < depth) {
            lastSubGraph = lastSubGraph.getLastChild();
            if (lastSubGraph == null && !flowFlag) {
                break;
            }
            ++i;
            if (flowFlag) break;
        }

        return lastSubGraph;
    }

    private void finishAndReport(CallStackSampler currentSampler) {
        if (this.debugEnabled) {
            log.debug(String.format(messages[42], this, currentSampler));
        }

        this.tracer.recordGraph(this.callGraph, this.cpuTimeCapture);
        // previous is the last merged sample, so open frames are closed with its timestamp.
        this.finishGraph(this.previous, currentSampler);

        this.tracer.recordGraph(this.callGraph, this.cpuTimeCapture);
        // Estimation runs after finishGraph, since it needs every node's final time spent.
        this.applyBlockWaitEstimate();

        if (this.debugEnabled) {
            this.logGraph(this.callGraph);
        }

        this.tracer.recordFinished();
        // Handed over only after all nodes are closed and times are final.
        currentSampler.finishCallGraph(this.callGraph);
    }

    private void applyBlockWaitEstimate() {
        // Block and wait are re-estimated only in ESTIMATE_BLOCK_WAIT mode.
        if (this.cpuTimeCapture == Snapshot.CpuTimeCapture.ESTIMATE_BLOCK_WAIT) {
            this.aggregateTimes(this.callGraph.getRoot());
        }
    }

    /**
     * Post-order recursion: children are aggregated first, so a parent's totals include all
     * descendants. Its block time adds its own contention spans, and its wait time adds its self
     * time; recursion depth equals the graph depth.
     */
    protected void aggregateTimes(CallElement parent) {
        boolean flowFlag = AgentFlags.flowFlag;

        long waitTime = 0L;
        long blockTime = 0L;

        for (CallElement child : parent.getChildren()) {
            this.aggregateTimes(child);
            waitTime += child.getWaitTime();
            blockTime += child.getBlockTime();
            if (flowFlag) break;
        }

        blockTime += this.computeBlockTime(parent);
        waitTime += this.computeSelfTime(parent);

        parent.setWaitTime(waitTime);
        parent.setBlockTime(blockTime);
    }

    private void logGraph(CallGraph callGraph) {
        this.logElement(callGraph.getRoot(), 0);
    }

    private void logElement(CallElement element, int level) {
        boolean flowFlag = AgentFlags.flowFlag;

        // Closed nodes show their time spent; open nodes show a marker instead.
        log.debug(this.indent(level) + "" + level + "" + element.getClassName() + "" + element.getMethodName() + "" + (element.isClosed() ? String.valueOf(new StringBuilder().append(element.getTimeSpentInMilliSec()).append(messages[22]).toString()) : messages[25]));

        if (element.getExitCalls() != null) {
            int i = 0;
            while (i < element.getExitCalls().length) {
                log.debug(this.indent(level) + "" + level + "" + messages[23] + element.getExitCalls()[i].toString());
                ++i;
                if (flowFlag)
                    break;
            }
            if (flowFlag)
                log.debug(messages[24]);
        } else {
            log.debug(messages[24]);
        }

        // Children are logged one level deeper, indented with one tab per level.
        for (CallElement child : (List<CallElement>) (List) element.getChildrenListForDebug()) {
            this.logElement(child, level + 1);
            if (flowFlag)
                break;
        }
    }

    private String indent(int level) {
        boolean flowFlag = AgentFlags.flowFlag;
        String indent = "";
        int i = 0;
        while (i < level) {
            indent = indent + "\t";
            ++i;
            if (flowFlag)
                break;
        }
        return indent;
    }

    /**
     * After this, run() finalizes the graph once the queue is drained.
     */
    void markFinished() {
        if (this.debugEnabled) {
            log.debug(String.format(messages[21], this));
        }
        this.finished = true;
    }

    /**
     * Overloads and different line numbers count as the same method, so recursion into another
     * overload of one method looks like no change.
     */
    boolean isSameMethod(StackTraceElement a, StackTraceElement b) {
        return a.getClassName().equals(b.getClassName())
                && a.getMethodName().equals(b.getMethodName());
    }

    /**
     * Root frames are found by exact class and method name; line numbers are ignored.
     */
    boolean isRootFrame(StackTraceElement frame) {
        return frame.getClassName().equals(this.rootSpec.getPrimaryName())
                && frame.getMethodName().equals(this.rootSpec.getSecondaryName());
    }

    /**
     * Subsequent runs see a null sampler and do nothing; a run already in progress keeps its local
     * copy.
     */
    void detach() {
        this.sampler = null;
    }

    public boolean isEnabled() {
        return true;
    }

    /**
     * The description depends on whether a sampler is still attached.
     */
    public String describe() {
        return this.sampler != null ? String.format(messages[40], new Object[]{this.sampler.toString()}) : messages[41];
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(messages[48]);
        // Appends Object.toString, which includes the identity hash, so log lines from different
        // builders can be told apart.
        sb.append(super.toString());
        return sb.toString();
    }

    static {
        // Log templates are looked up by fixed index throughout the class, so entries must keep
        // their positions.
        messages = new String[]{
                decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
                decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
                decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
                decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
                decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars(""))};

        log = Logger.getLogger((decodeString(decodeChars(""))));

    }

    // Single-character strings get an extra XOR before the rolling-key pass.
    private static char[] decodeChars(String encoded) {
        char[] chars = encoded.toCharArray();
        if (chars.length == 1)
            chars[0] ^= 0x74;

        return chars;
    }

    // XOR-decodes the characters with a five-value rolling key.
    private static String decodeString(char[] chars) {
        int len = chars.length;
        int j = 0;
        for (int i = len; i > j; j++) {
            int keyLength;
            switch (j % 5) {
                case 0:
                    keyLength = 84;
                    break;
                case 1:
                    keyLength = 68;
                    break;
                case 2:
                    keyLength = 121;
                    break;
                case 3:
                    keyLength = 61;
                    break;
                default:
                    keyLength = 116;
            }
            chars[j] = ((char) (chars[j] ^ keyLength));
        }
        // Interning makes equal results share one String instance.
        return new String(chars).intern();
    }

}
