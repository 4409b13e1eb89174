/*
 * Holds finished request segments with their error details in a bounded queue until drainReady
 * finds each one ready to send. On each drain, an entry is either reported to the snapshot
 * reporter and returned, or left for a later drain. Entries that have waited too long leave the
 * queue whether or not they are sent. Readiness turns mostly on whether isNotable finds ids for
 * the entry's errors.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorDetails;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.CachedErrorDecorator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.ThrowableLogEntry;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.BoundedConcurrentQueue;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Requests waiting to go out.
 */
public class SnapshotRequestQueue {
    private static final Logger log = Logger.getLogger(decode(encode("")));

    /**
     * The queue is constructed with a bound of 500 and the two message strings.
     */
    private final BoundedConcurrentQueue<PendingSnapshot> pending =
        new BoundedConcurrentQueue<PendingSnapshot>(500, messages[0], messages[1]);
    
    private final SnapshotReporter recorder;

    private static final String[] messages;

    public SnapshotRequestQueue(SnapshotReporter recorder) {
        this.recorder = recorder;        
    }

    /**
     * Collects the ready snapshots and removes them from the pending queue.
     * 
     * @return the list of requests
     */
    public List<RequestSegmentData> drainReady() {
        boolean b = AgentFlags.controlFlag;
        // An empty queue returns the shared empty list without allocating the work lists.
        if (pending.isEmpty()) {
            return CollectionUtil.emptyList();
            
        }
        final boolean debug = log.isDebugEnabled();

        // setup to traverse the queue
        final List<RequestSegmentData> ready = new ArrayList<RequestSegmentData>();
        // Entries to drop are gathered here and removed only after the traversal ends, so the
        // queue is not changed while it is being iterated.
        final List<PendingSnapshot> desentizedEntries = new ArrayList<PendingSnapshot>();

        for (PendingSnapshot entry : pending) {
            
            // prepare the entry for the decisions ahead
            entry.prepare();

            // past the age threshold an entry is sent only with deep dive data or a notable error
            if (entry.age > 5) {
                // An aged entry is sent if its segment has deep dive data or at least one of its
                // errors is notable. It is removed either way, so an entry that never qualifies is
                // dropped unsent.
                boolean commitSnapshot = false;
                if (entry.requestSegment.isHasDeepDiveData()) {
                    commitSnapshot = true;
                    if (debug) {
                        log.debug(messages[3] + entry.requestSegment
                            .getRequestGUID() + messages[4] + messages[2]);
                    }
                } else {
                    for (ErrorDetails delegate : entry.errorDetails) {
                        if (isNotable(delegate)) {
                            commitSnapshot = true;
                            if (!b) {
                                break;
                            }
                        }
                        if (b) {
                            break;
                        }
                    }
                }
                if (commitSnapshot) {
                    recorder.reportSnapshot(entry.requestSegment, entry.errorDetails);
                    SnapshotDispatcher.appendSummary(entry.requestSegment, entry.requestId);
                    ready.add(entry.requestSegment);
                }
                desentizedEntries.add(entry);
                if (!b) {
                    continue;                
                }
            }

            // For younger entries, keepSnapshot stays true only if every error is notable, so an
            // entry with no errors is sent at once. errorOnly marks an entry holding an error id
            // of -3.
            boolean keepSnapshot = true;
            boolean errorOnly = false;
            for (ErrorDetails errorEntry: entry.errorDetails) {
                if (errorEntry.getErrorId() == -3L) {
                    errorOnly = true;
                    if (!b) {
                        break;
                    }
                }
                if (!isNotable(errorEntry)) {
                    keepSnapshot = false;
                }
                if (b) {
                    break;
                }
            }
            // Error-only entries are reported as errors rather than as a snapshot. They are then
            // removed and skip the snapshot path below.
            if (errorOnly) {
                recorder.reportErrors(entry.requestSegment, entry.errorDetails);
                SnapshotDispatcher.appendSummary(entry.requestSegment, entry.requestId);
                ready.add(entry.requestSegment);
                desentizedEntries.add(entry);
                if (!b) {
                    continue;
                }
            }
            // Example: non-throwable errors with ids 12 and 0 make keepSnapshot false, since 0 is
            // not above zero, so the entry waits. Once its age passes 5, it is sent because id 12
            // is notable.
            if (keepSnapshot) {
                recorder.reportSnapshot(entry.requestSegment, entry.errorDetails);
                SnapshotDispatcher.appendSummary(entry.requestSegment, entry.requestId);
                ready.add(entry.requestSegment);
                desentizedEntries.add(entry);
                if (debug) {
                    log.debug(messages[5] + entry.requestSegment.getRequestGUID() + messages[4] + messages[6]);
                }
            }            
            if (b) {
                break;
            }            
        }
        // An entry that met neither test is absent from this list and stays queued for the next
        // drain.
        for (PendingSnapshot entry : desentizedEntries) {
            pending.remove(entry);
            if (b) {
                break;
            }            
        }

        return ready;
    }
    
    public void enqueue(RequestSegmentData requestSegment, Collection<ErrorDetails> errorDetails, String requestID) {
        // Wraps the segment, its errors and the request id in one pending entry.
        pending.offer(new PendingSnapshot(requestSegment, errorDetails, requestID));
    }

    /**
     * A throwable-type error that is not an ErrorEntry is read through its cached decorator's
     * delegate log entry. It is notable only when the reporter has an id other than -1 for both
     * the throwable and its non-null error record. Any other error is notable when its error id is
     * above zero, so ids 0 and -3 are not.
     */
    private boolean isNotable(ErrorDetails ed) {
        if (ed.getType() == ErrorType.THROWABLE &&
            !(ed instanceof ErrorEntry)) {	
            ThrowableLogEntry tle =
                (ThrowableLogEntry) ((CachedErrorDecorator) ed).getDelegate();

            // both the throwable and its error record need an id
            if (recorder.getThrowableId(tle) != -1L) {
                ErrorRecord er = tle.getErrorRecord();
                if ( er != null) {
                    if (recorder.getErrorRecordId(er) != -1L) {
                        return true;
                    }
                }
            }
        } else {
            if (ed.getErrorId() > 0L) {
                return true;
            }
        }
        return false;
    }

    static {
        String[] strings = new String[7];
        strings[0] = decode(encode(""));
        strings[1] = decode(encode(""));
        strings[2] = decode(encode(""));
        strings[3] = decode(encode(""));
        strings[4] =
            decode(encode(""));
        strings[5] = decode(encode(""));
        strings[6] = decode(encode(""));
        messages = strings;
    }

    /**
     * XORs the char with 120 only for a one-char string. Longer strings return their characters
     * unchanged.
     */
    private static char[] encode(String us) {
        char[] cs = us.toCharArray();
        if (cs.length == 1) {
            cs[0] = (char) (cs[0] ^ 120);
        }
        return cs;
    }

    /**
     * XORs each char in place with a key chosen by position modulo 5 (8, 56, 2, 87, 120) and
     * interns the result.
     */
    private static String decode(char[] cs) {
        int len = cs.length;
        for (int i = 0; i < len; i++) {
            switch (i % 5) {
                case 0: {
                    cs[i] = (char) (cs[i] ^ 8);
                    break;
                }
                case 1: {
                    cs[i] = (char) (cs[i] ^ 56);
                    break;
                }
                case 2: {
                    cs[i] = (char) (cs[i] ^ 2);
                    break;
                }
                case 3: {
                    cs[i] = (char) (cs[i] ^ 87);
                    break;
                }
                default: {
                    cs[i] = (char) (cs[i] ^ 120);
                    break;
                }
            }
        }
        return new String(cs).intern();
    }
}
