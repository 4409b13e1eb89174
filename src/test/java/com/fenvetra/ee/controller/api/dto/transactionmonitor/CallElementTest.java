/*
 * Checks the call tree node used in transaction snapshots: children added one by one show in the
 * array only after flatten and stay there after the node goes back to its pool; exit calls point
 * back to their element until removed; and contention entries keep their order, each starting with
 * no end time.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.agent.util.Log4jAdapter;
import com.fenvetra.util.org.apache.log4j.Logger;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class CallElementTest {

    @Test
    public void childrenAreCollectedThenFlattenedAndSurviveRecycling() {
        CallElement root = CallElementPool.obtain();
        CallElement a = new CallElement();
        CallElement b = new CallElement();
        root.addChild(a);
        root.addChild(b);
        assertSame(b, root.getLastChild());
        // Added children are not yet in the array view, although getLastChild already sees b.
        assertEquals(0, root.getChildren().length);
        root.flatten();
        CallElementPool.recycle(root);
        // Recycling keeps the flattened children but clears the last-child link.
        assertArrayEquals(new CallElement[]{a, b}, root.getChildren());
        assertNull(root.getLastChild());
    }

    @Test
    public void exitCallsKnowTheirElementUntilRemoved() {
        CallElement element = new CallElement();
        assertNull(element.getExitCalls());
        SnapshotExitCall call = new SnapshotExitCall();
        element.addExitCall(call);
        assertSame(element, call.getCallElement());
        assertArrayEquals(new SnapshotExitCall[]{call}, element.getExitCalls());
        element.removeExitCall(call, new Log4jAdapter(Logger.getLogger(CallElementTest.class)));
        // Removing the only exit call detaches it and sets the list back to null, not to an empty
        // array.
        assertNull(call.getCallElement());
        assertNull(element.getExitCalls());
    }

    @Test
    public void contentionIsKeptInOrderAndStartsOpen() {
        CallElement element = new CallElement();
        assertFalse(element.hasContentionInfo());
        ContentionInfo first = new ContentionInfo();
        element.addBlockingInfo(first);
        element.addBlockingInfo(new ContentionInfo());
        assertTrue(element.hasContentionInfo());
        assertSame(first, element.getLockList().get(0));
        // A new entry has a negative end time, so it counts as still open.
        assertTrue(first.getEndTime() < 0L);
    }
}
