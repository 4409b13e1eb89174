/*
 * Takes the candidate snapshots held in the snapshot cache and builds a call graph for each, up to
 * a quota. Each candidate with a graph goes to the snapshot manager for storage. Accepted and
 * refused candidates are recorded back into the cache, and the count of candidates not confirmed
 * is passed to the manager. Call graphs come from the hotspot manager, and the resolved calls of
 * each built graph are then processed.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.HotspotManager;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.HotspotCallGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ResolvedCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ResolvedCallProcessor;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.ee.util.javaspecific.CleanupHook;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;

/**
 * A task that builds the call graphs of the candidate snapshots and confirms or
 * rejects them.
 */
public class SnapshotGraphTask implements CleanupHook {

    private static final Logger log = Logger.getLogger(decode(encode("")));

    /**
     * Orders the candidates before the quota is applied.
     */
    private static final Comparator<SnapshotRequest> graphOrder = new SnapshotCandidateComparator();

    /**
     * Snapshot manager that decides whether a built snapshot is stored. Inside run it is reached
     * as this.quota because a local int of the same name hides it.
     */
    private final SnapshotManager3 quota;
    private final SnapshotCache store;
    private final HotspotManager graphSource;

    private static final String[] messages;

    public SnapshotGraphTask(SnapshotManager3 quota, HotspotManager graphSource, SnapshotCache store) {
        this.quota = quota;
        this.graphSource = graphSource;
        this.store = store;
    }

    /**
     * Confirms and builds target snapshots.
     */
    public void run() {
        boolean b = AgentFlags.controlFlag;
        try {
            // The quota is a tenth of the global snapshot limit, rounded down. A limit of 50
            // allows 5 confirmations, and any limit under 10 gives 0, which sends every candidate
            // to the reject branch.
            int quota = SnapshotManager2.snapshotLimit / 10;
            ArrayList candidates = store.selectSnapshots(quota);
            int nTargetSnapshots = candidates.size();

            // sort only when there are more candidates than the quota
            if (nTargetSnapshots > quota) {
                // The comparator decides which candidates take the first quota slots. With no
                // excess the order does not matter, since all of them fit.
                CollectionUtil.sort(candidates, graphOrder);
            }

            int nConfirmed = 0;
            // confirm / reject the target snapshots
            for (Iterator iterator = candidates.iterator(); iterator.hasNext(); ) {
                SnapshotRequest requestSpecs = (SnapshotRequest) iterator.next();

                // reject the ones exceeding a limit
                if (nConfirmed < quota) {
                    // there is still room. Build the call graph
                    CallGraph graph = graphSource.buildCallGraph(requestSpecs.getHotspotTracker(), requestSpecs.getExitCallSummary().getExitCalls());

                    if (log.isDebugEnabled()) {
                        log.debug(requestSpecs.getRequestGuid() + messages[7]);
                        int left = quota - nConfirmed;
                        HotspotCallGraph hg = graph != null ? graph.getHotspotCallGraph() : null;
                        if (hg != null) {
                            int ts = hg.getStartTimes()[0];
                            int te = hg.getEndTimes()[0];
                            String st = requestSpecs.getTransactionName() != null ? requestSpecs.getTransactionName() : messages[3];
                            log.debug(messages[4] + st + messages[2] + Integer.toString(left) + messages[1] + Integer.toString(te - ts));
                        }
                    }

                    if (graph != null) {
                        requestSpecs.setCallGraph(graph);
                        // Only a successful store counts toward the quota. A refused candidate is
                        // recorded as rejected, and the loop moves on to the next one.
                        if (this.quota.storeSnapshot(requestSpecs)) {
                            store.recordSample(requestSpecs, true);
                            nConfirmed++;
                            if (b) {
                                store.recordSample(requestSpecs, false);
                            }
                        } else {
                            store.recordSample(requestSpecs, false);
                        }
                        // Resolved calls are processed whenever a graph was built, whether or not
                        // the manager stored it.
                        processHotspots(graph);
                    }
                    if (b) {
                        store.recordSample(requestSpecs, false);
                    }
                } else {
                    // reject all excess target snapshots
                    store.recordSample(requestSpecs, false);
                }
                if (b) {
                    break;
                }
            }

            // Candidates without a graph also count as rejected. With 8 candidates, a quota of 5
            // and 4 stored, the count is 4.
            int nRejected = nTargetSnapshots - nConfirmed;
            this.quota.setCallStackDepth(nRejected);

            if (log.isDebugEnabled()) {
                log.debug(messages[5] + nRejected + messages[0]);
            }
        } catch (Throwable e) {
            // Any failure, errors included, is logged here and does not propagate.
            log.error(messages[6], e);
        }
    }

    /**
     * Passes each resolved call in the hotspot graph's transformation id map to the resolved call
     * processor. If the hotspot graph or the map is missing, nothing is processed. The graph
     * itself must not be null.
     */
    void processHotspots(CallGraph graph) {
        boolean b = AgentFlags.controlFlag;
        HotspotCallGraph hg = graph.getHotspotCallGraph();
        if (hg != null) {
            Map transformIdDetails = (Map) hg.getTransformationIdDetails();
            if (transformIdDetails != null) {
                for (Iterator iter = transformIdDetails.values().iterator(); iter.hasNext(); ) {
                    ResolvedCall ti = ((ResolvedCall) iter.next());
                    ResolvedCallProcessor.process(ti);
                    if (b) {
                        break;
                    }
                }
            }
        }
    }

    static {
        String[] obfus2 = new String[8];
        obfus2[0] = decode(encode(""));
        obfus2[1] = decode(encode(""));
        obfus2[2] = decode(encode(""));
        obfus2[3] = decode(encode(""));
        obfus2[4] = decode(encode(""));
        obfus2[5] = decode(encode(""));
        obfus2[6] = decode(encode(""));
        obfus2[7] = decode(encode(""));
        messages = obfus2;
    }

    /**
     * Returns the string's characters, XORing the char with 12 only when the string is exactly one
     * char long. Longer strings pass through unchanged.
     */
    private static char[] encode(String us) {
        char[] cs = us.toCharArray();
        if (cs.length == 1) {
            cs[0] = (char) (cs[0] ^ 12);
        }
        return cs;
    }

    /**
     * XORs each char in place with a key chosen by its position modulo 5 (119, 50, 22, 31, 12) and
     * interns the result.
     */
    private static String decode(char[] cs) {
        int len = cs.length;
        for (int i = 0; i < len; i++) {
            switch (i % 5) {
                case 0: {
                    cs[i] = (char) (cs[i] ^ 119);
                    break;
                }
                case 1: {
                    cs[i] = (char) (cs[i] ^ 50);
                    break;
                }
                case 2: {
                    cs[i] = (char) (cs[i] ^ 22);
                    break;
                }
                case 3: {
                    cs[i] = (char) (cs[i] ^ 31);
                    break;
                }
                default: {
                    cs[i] = (char) (cs[i] ^ 12);
                    break;
                }
            }
        }
        return new String(cs).intern();
    }
}
