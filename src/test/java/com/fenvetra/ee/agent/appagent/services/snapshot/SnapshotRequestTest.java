/*
 * Exercises SnapshotRequest in three tests. The first adds exit calls through SnapshotManager2 up
 * to a limit. The second builds a call graph with CallGraphBuilder from hand-made stack samples,
 * and the third captures one live with a CallStackSampler while the test thread burns CPU.
 * SnapshotManager2 keeps its call type registry, frame-rule switch and argument length limit in
 * static fields. The class setup installs an empty registry by reflection, and the after-hook
 * restores the switch and the limit besides stopping the scheduler. Stacks list the innermost
 * frame first, and every frame belongs to this test class so that the filter includes it.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.BasicCallStackTracker;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallGraphBuilder;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackFilter;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackRecord;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackSampler;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.DefaultTraceRecorder;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNodeKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallElement;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.spi.Scheduler;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class SnapshotRequestTest {

    /**
     * Two threads, shared by the live capture, which passes this one scheduler for two of
     * startCapture's arguments and to its tracker.
     */
    private final Scheduler scheduler = new Scheduler("snapshot-test", 2);

    /** The call types that the snapshot service registers once it starts: none here. */
    @BeforeClass
    public static void callTypes() throws Exception {
        // The field is static, so set takes a null target.
        Field registry = SnapshotManager2.class.getDeclaredField("callStackRegistry");
        registry.setAccessible(true);
        registry.set(null, new CallTypeRegistry(null, null));
    }

    @After
    public void stop() {
        scheduler.stop();
        SnapshotManager2.frameRulesEnabled = true;
        SnapshotManager2.maxArgLength = 100;
    }

    @Test
    public void exitCallsOfASupportedExitPointAreTakenUpToTheLimitAndTruncatedPastIt() {
        TransactionContext2 transaction = new TransactionContext2(null, Thread.currentThread(), new TransactionMonitor());
        SnapshotRequest request = new SnapshotRequest(transaction, "slow", "TIME_SAMPLING", null);
        transaction.setSnapshotRequest(request);
        // With maxArgLength at 1 the request keeps one exit call. The first JDBC call fits, and
        // the second is not kept and marks the request truncated.
        SnapshotManager2.maxArgLength = 1;
        SnapshotManager2 snapshots = new SnapshotManager2();
        snapshots.handleExitCall(transaction, TransactionExitPointType.JDBC, null);
        assertFalse("under the limit", request.isExitCallsTruncated());
        snapshots.handleExitCall(transaction, TransactionExitPointType.JDBC, null);
        assertEquals(1, request.getExitCallCount());
        assertTrue("past the limit", request.isExitCallsTruncated());
    }

    @Test
    public void framesOfTheFirstSampleThatTheNextSampleLeftAreClosedWithTheirTime() {
        TransactionContext2 transaction = new TransactionContext2(null, Thread.currentThread(), new TransactionMonitor());
        SnapshotRequest request = new SnapshotRequest(transaction, "slow", "TIME_SAMPLING", null);
        CallStackFilter filter = new CallStackFilter("", 0);
        // Frame rules are off, so only the filter's included class decides which frames are kept.
        SnapshotManager2.frameRulesEnabled = false;
        filter.setIncludedClasses(getClass().getName());
        // Innermost first: root calls a, which calls b, sampled at 1000 ms.
        CallStackRecord initial = new CallStackRecord(1000L, frames("b", "a", "root"));
        CallStackSampler sampler = new CallStackSampler(transaction, RootNodeKey.ROOT_NODE, initial, request, 10,
                Snapshot.CpuTimeCapture.NONE, scheduler, filter);
        BlockingQueue<CallStackRecord> samples = new LinkedBlockingQueue<CallStackRecord>();
        // At 1040 a calls c instead of b, so b closes with 1040 - 1000 = 40 ms. c is still seen at
        // 1100, which gives it 1100 - 1040 = 60 ms.
        samples.add(new CallStackRecord(1040L, frames("c", "a", "root")));
        samples.add(new CallStackRecord(1100L, frames("c", "a", "root")));
        // no transaction behind the builder: it finishes the graph once the samples are in
        new CallGraphBuilder(samples, initial, RootNodeKey.ROOT_NODE, Snapshot.CpuTimeCapture.NONE, sampler,
                DefaultTraceRecorder.INSTANCE, new WeakReference<TransactionContext4>(null)).run();

        // The root's first child is a. b is a's first child and c its second.
        CallElement a = request.getCallGraph().getRoot().getChildren()[0];
        assertEquals("b", a.getChildren()[0].getMethodName());
        assertTrue(a.getChildren()[0].isClosed());
        assertEquals(40, a.getChildren()[0].getTimeSpentInMilliSec());
        assertEquals(60, a.getChildren()[1].getTimeSpentInMilliSec());
    }

    private StackTraceElement[] frames(String... methods) {
        StackTraceElement[] frames = new StackTraceElement[methods.length];
        for (int i = 0; i < methods.length; i++) {
            // Each frame carries this class's name and line i, so the included class covers every
            // frame; the file name is null.
            frames[i] = new StackTraceElement(getClass().getName(), methods[i], null, i);
        }
        return frames;
    }

    @Test
    public void callGraphIsBuiltFromSampledStacksAndExitCalls() throws Exception {
        // the sampler's try-lock drops an exit call that meets a sample being taken: a dropped one is tried again
        boolean found = false;
        // At most three attempts; the loop stops at the first graph that holds the exit call.
        for (int attempt = 0; attempt < 3 && !found; attempt++) {
            found = sampledGraphHasTheExitCall();
        }
        assertTrue("the exit call is in the graph", found);
    }

    private boolean sampledGraphHasTheExitCall() throws Exception {
        TransactionContext2 transaction = new TransactionContext2(null, Thread.currentThread(), new TransactionMonitor());
        transaction.markStarted();
        SnapshotRequest request = new SnapshotRequest(transaction, "slow", "TIME_SAMPLING", null);
        CallStackFilter filter = new CallStackFilter("", 0);
        // the frame rules' skipped prefixes are hidden (empty) literals that match every frame: off, as the filter allows
        SnapshotManager2.frameRulesEnabled = false;
        filter.setIncludedClasses(getClass().getName());
        // The tracker and both scheduler arguments share the one two-thread scheduler, and capture
        // must be accepted before the spells below.
        assertTrue(request.startCapture(transaction, RootNodeKey.ROOT_NODE, scheduler, scheduler,
                new BasicCallStackTracker(scheduler, null, null), filter, false));

        // busy spins instead of sleeping, so the samples taken during it find this method calling
        // busy.
        busy(150);
        SnapshotExitCall exitCall = new SnapshotExitCall();
        exitCall.setDetailString("jdbc:h2:mem:test");
        // The exit call is added between the two spells, while this method is the running frame,
        // so it should land on this method's element.
        request.addExitCall(exitCall);
        busy(100);
        // complete ends the capture. The graph is finished later on the scheduler, hence the
        // polling below.
        request.complete();

        // the graph builder finishes the graph on the scheduler once the last sample is in
        CallElement test = null;
        // Polls every 20 ms for up to 250 rounds, about 5 s, until this method's element exists
        // and carries exit calls.
        for (int i = 0; i < 250 && (test == null || test.getExitCalls() == null); i++) {
            Thread.sleep(20);
            CallGraph graph = request.getCallGraph();
            test = graph == null ? null : find(graph.getRoot(), "sampledGraphHasTheExitCall");
        }
        assertNotNull("the sampled frames are nested under the root", test);
        // No exit calls means the sampler dropped the call, so false lets the caller try again.
        if (test.getExitCalls() == null) {
            return false;
        }
        assertEquals("the exit call is on the frame that made it", exitCall, test.getExitCalls()[0]);
        assertEquals("busy", test.getChildren()[0].getMethodName());
        // The busy child must cover at least 100 ms, the shorter of the two spells.
        assertTrue(test.getChildren()[0].getTimeSpentInMilliSec() >= 100);
        return true;
    }

    private static CallElement find(CallElement element, String methodName) {
        // Depth-first and pre-order, so the first match in child order wins. The result is null
        // when no element has the name.
        if (methodName.equals(element.getMethodName())) {
            return element;
        }
        for (CallElement child : element.getChildren()) {
            CallElement found = find(child, methodName);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static double busy(long millis) {
        double x = 0;
        // The loop checks the clock in its own condition. The square roots keep the CPU busy, and
        // returning the sum gives that work a use.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            x += Math.sqrt(x + 1);
        }
        return x;
    }
}
