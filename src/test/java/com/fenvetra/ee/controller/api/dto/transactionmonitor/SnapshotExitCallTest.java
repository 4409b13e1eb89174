/*
 * Checks a snapshot exit call: a property lookup needs both name and value to match, one timed
 * call counts once with its time as both minimum and maximum, and capture is forced by errors or
 * by a non-empty list of nested async calls.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.NameValuePair;
import org.junit.Test;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SnapshotExitCallTest {

    @Test
    public void propertiesAreLookedUpByNameAndValue() {
        SnapshotExitCall call = new SnapshotExitCall();
        // With no properties set, the lookup returns false rather than failing.
        assertFalse(call.containsProperty("vendor", "pg"));
        call.setProperties(new NameValuePair[]{new NameValuePair("host", "db1"), new NameValuePair("vendor", "pg")});
        assertTrue(call.containsProperty("vendor", "pg"));
        assertFalse(call.containsProperty("vendor", "oracle"));
    }

    @Test
    public void oneCallIsItsOwnMinimumAndMaximum() {
        SnapshotExitCall call = new SnapshotExitCall();
        call.setTimeTakenInMillis(40);
        // One time of 40 ms gives count 1 and 40 as both bounds.
        assertEquals(1, call.getCount());
        assertEquals(40, call.getMinTimeTakenInMs());
        assertEquals(40, call.getMaxTimeTakenInMs());
    }

    @Test
    public void errorsAndNestedAsyncCallsMustBeCaptured() {
        SnapshotExitCall call = new SnapshotExitCall();
        assertFalse(SnapshotExitCallUtils.mustCapture(call));
        call.setNestedAsyncCalls(Collections.emptyList());
        // An empty nested list does not force capture; only a non-empty one does.
        assertFalse(SnapshotExitCallUtils.mustCapture(call));
        call.setNestedAsyncCalls(Collections.singletonList(new SnapshotExitCall()));
        assertTrue(SnapshotExitCallUtils.mustCapture(call));
        SnapshotExitCall failed = new SnapshotExitCall();
        failed.setErrorCount(1);
        assertTrue(SnapshotExitCallUtils.mustCapture(failed));
    }
}
