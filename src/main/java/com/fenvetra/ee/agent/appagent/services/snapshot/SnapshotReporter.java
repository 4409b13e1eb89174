/*
 * Turns snapshot records into request segment fields and decides how finished snapshots are let
 * go. populateSegmentData copies the ids, timing, thread and properties and lets data collectors
 * add to them. shouldHold tells the caller to hold a segment whose record carries errors.
 * reportSnapshot releases a segment unchanged. reportErrors strips the call data so that only the
 * errors go. The two id methods turn stored values into ids, or into -1 when none is set.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorDetails;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.RequestSnapshotDataCollector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionReporter2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.SnapshotRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.ThrowableLogEntry;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Fills request segments from their snapshot records and decides, with the request queue,
 * when a finished snapshot goes on toward the controller: a segment whose errors still wait
 * for their ids is held, and one sent for its errors alone goes without its call graph.
 */
public class SnapshotReporter {

    private static final Logger logger = Logger.getLogger(SnapshotReporter.class);

    public void populateSegmentData(RequestSegmentData segment, SnapshotRecord record) {
        segment.setRequestGUID(record.getRequestGUID());
        segment.setLocalStartTime(record.getLocalStartTime());
        segment.setThreadID(record.getThreadId());
        segment.setThreadName(record.getThreadName());
        // A null user experience leaves the segment's value as it was.
        if (record.getUserExperience() != null) {
            segment.setUserExperience(record.getUserExperience().name());
        }
        // Insertion order is kept: the transaction's properties first, then whatever the
        // collectors add, and a collector writing an existing name overwrites it.
        Map<String, String> properties = new LinkedHashMap<String, String>();
        if (record.getTransactionProperties() != null) {
            properties.putAll(record.getTransactionProperties());
        }
        if (record.getDataCollectors() != null) {
            for (Object collector : record.getDataCollectors()) {
                // Collectors of any other type are skipped.
                if (collector instanceof RequestSnapshotDataCollector) {
                    ((RequestSnapshotDataCollector) collector).collect(properties);
                } else if (collector instanceof TransactionReporter2) {
                    ((TransactionReporter2) collector).collect(properties);
                }
            }
        }
        // Converted once, after every collector has run.
        segment.setTransactionProperties(NameValuePair.convertMap(properties));
    }

    /**
     * Neither the segment nor the monitor is read; null or empty error details give false.
     */
    public boolean shouldHold(RequestSegmentData segment, SnapshotRecord record, TransactionMonitor monitor) {
        Collection<ErrorDetails> errors = record.getErrorDetails();
        return errors != null && !errors.isEmpty();
    }

    public long getThrowableId(ThrowableLogEntry entry) {
        // Zero and negative values map to -1; for example, 42 stays 42 and 0 becomes -1.
        return entry.getValue() > 0L ? entry.getValue() : -1L;
    }

    public long getErrorRecordId(ErrorRecord record) {
        return record.getValue() > 0L ? record.getValue() : -1L;
    }

    /**
     * Only logs, at debug level, and leaves the segment untouched.
     */
    public void reportSnapshot(RequestSegmentData segment, Collection<ErrorDetails> errors) {
        if (logger.isDebugEnabled()) {
            logger.debug("Snapshot " + segment.getRequestGUID() + " released with " + errors.size() + " errors");
        }
    }

    public void reportErrors(RequestSegmentData segment, Collection<ErrorDetails> errors) {
        // Clearing the snapshot data and the deep-dive flag makes the segment carry its errors
        // without a call graph.
        segment.setSnapshotData(null);
        segment.setHasDeepDiveData(false);
        if (logger.isDebugEnabled()) {
            logger.debug("Snapshot " + segment.getRequestGUID() + " released for its " + errors.size() + " errors only");
        }
    }
}
