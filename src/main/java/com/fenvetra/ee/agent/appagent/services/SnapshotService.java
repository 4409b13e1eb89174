/*
 * Decides when to take snapshots for SLA failures, keeping state in three bounded maps keyed by
 * the Long ids from BTConfigurations. The maps hold the collection policies from the latest
 * configuration, pending throttle states and completed snapshot records. updateConfigurations
 * rebuilds the policy map. evaluate checks the pending throttle state for an id to decide whether
 * to snapshot, and once that state is exhausted moves it to the completed records. A daemon Timer
 * started in the constructor runs a SnapshotMaintenanceTask every minute. Package-level static
 * accessors expose the logger, the maps and the call stack filter.
 */
package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.appagent.services.snapshot.CollectionState;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotConfig2;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotReason;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotRecord;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotStrategy;
import com.fenvetra.ee.agent.appagent.services.snapshot.ThrottleState;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.SnapshotCollectionPolicy;
import com.fenvetra.ee.rest.controller.request.BTConfiguration;
import com.fenvetra.ee.rest.controller.request.BTConfigurations;
import com.fenvetra.ee.util.javaspecific.BoundedMap;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Timer;

public class SnapshotService implements SnapshotStrategy
{
    private static final Logger logger;

    public static final int DEFAULT_LIMIT = 2;

    /**
     * Supplies the size limit stored in each SnapshotRecord built by evaluate.
     */
    private CallStackFilter callStackProvider;

    private Timer timer;

    private BoundedMap<Long, CollectionState> slaPolicies;

    private BoundedMap<Long, ThrottleState> pendingSnapshots;

    private BoundedMap<Long, SnapshotRecord> completedSnapshots;

    private static final String[] decodedStrings = {decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars(""))};

    static
    {
        logger = Logger.getLogger(decodeString(decodeChars("")));
    }

    public SnapshotService(CallStackFilter callStackFilter)
    {
        int tracing = AgentFlags.tracing;
        // The timer thread is a daemon, so it does not keep the JVM alive. The task first runs
        // 60000 ms, or 60 s, after construction and then every 60 s.
        this.timer = new Timer(decodedStrings[0], true);
        this.slaPolicies = new BoundedMap<Long, CollectionState>();
        this.pendingSnapshots = new BoundedMap<Long, ThrottleState>();
        this.completedSnapshots = new BoundedMap();
        this.callStackProvider = callStackFilter;
        this.timer.schedule(new SnapshotMaintenanceTask(this, null), 60000L, 60000L);
        // Reads AgentFlags.tracing once on entry; a non-zero value only bumps the shared counter.
        if (tracing != 0) {
            ++AgentFlags.counter;
        }
    }

    public SnapshotPolicy getPolicy()
    {
        return SnapshotPolicy.SLA_FAILURE;
    }

    public void updateConfigurations(BTConfigurations proto)
    {
    int tracing = AgentFlags.tracing;
      // The map is cleared first. Ids missing from the new configuration lose their policy, and
      // ids whose SLA-violation collection is disabled get no entry.
      this.slaPolicies.clear();
      for(Long bTId : proto.getConfigurations().keySet()) {
        SnapshotCollectionPolicy snapshotCollectionPolicy = proto.getConfigurations().get(bTId).getPolicy();
        if (snapshotCollectionPolicy.isCollectSnapshotOnSLAViolationEnabled()) {
          // With warning-threshold violations off, criticalOnly is true and only critical
          // violations count; with them on, it is false.
          boolean criticalOnly = !snapshotCollectionPolicy.isOnWarningThresholdViolation();
          // Arguments, in order: snapshot count, collection duration in minutes, slow-volume
          // percentage threshold and error-volume percentage threshold.
          CollectionState collectionState = new CollectionState(
              snapshotCollectionPolicy.getNumberOfSnapshotsToCollectOnSLAViolation(),
              snapshotCollectionPolicy.getOnSLAViolationSnapshotCollectionDurationInMinutes(),
              snapshotCollectionPolicy.getAutomaticSlowVolumePercentageThreshold(),
              snapshotCollectionPolicy.getAutomaticErrorVolumePercentageThreshold()
          );
          collectionState.setCriticalViolationsOnly(criticalOnly);
          this.slaPolicies.put(bTId, collectionState);
        }
        // If AgentFlags.tracing was non-zero on entry, the loop stops after the first id.
        if (tracing != 0) {
          break;
        }
      }
    }

    public SnapshotConfig2 evaluate(TransactionContext4 transactionContext, long bTId)
    {
        int tracing = AgentFlags.tracing;
        boolean debugEnabled = SnapshotService.logger.isDebugEnabled();
        if (debugEnabled) {
            SnapshotService.logger.debug(decodedStrings[1]+ bTId +"");
        }
        // Only a pending throttle state can produce a snapshot. Without one, the method falls
        // through to the default config.
        ThrottleState pendingSnapshot = this.pendingSnapshots.get(bTId);
        if (pendingSnapshot != null) {
            SnapshotConfig2 snapshotConfig2;
            // Within limits, the counters are reset before the SnapshotReason reads getCount and
            // getTimestamp. The returned config is marked true and carries the pending state.
            if (pendingSnapshot.withinLimits()) {
                if (debugEnabled) {
                    SnapshotService.logger.debug((decodedStrings[3]+ bTId + decodedStrings[4] +pendingSnapshot));
                }
                pendingSnapshot.resetCounters();
                snapshotConfig2 = new SnapshotConfig2(true, SnapshotReason.describe(pendingSnapshot.isEnabled(), pendingSnapshot.getThreshold(), pendingSnapshot.getCount(), pendingSnapshot.getTimestamp(), pendingSnapshot.getTotal()), pendingSnapshot);
                return snapshotConfig2;
            }
            if (debugEnabled) {
                SnapshotService.logger.debug((decodedStrings[5]+bTId+decodedStrings[4] + pendingSnapshot));
                SnapshotService.logger.debug((decodedStrings[2]));
            }
            // Outside limits, the pending state becomes a completed SnapshotRecord capped by the
            // filter's size limit and is then removed, so the next call for this id finds no
            // pending state.
            this.completedSnapshots.put(bTId, new SnapshotRecord(pendingSnapshot, this.callStackProvider.getSizeLimit()));
            this.pendingSnapshots.remove(bTId);
        }
        SnapshotConfig2 snapshotConfig2 = SnapshotConfig2.defaultInstance;
       // When the shared counter is non-zero, the tracing flag is advanced by one from its value
       // on entry.
       if (AgentFlags.counter != 0) {
            tracing++;
            AgentFlags.tracing = tracing;
       }
       return snapshotConfig2;
    }

    static Logger getLogger()
    {
        return logger;
    }

    /**
     * These static accessors return the live maps and filter, not copies, so changes made through
     * them affect this instance.
     */
    static BoundedMap getSlaPolicies(SnapshotService snapshotService)
    {
        return snapshotService.slaPolicies;
    }

    static BoundedMap getCompletedSnapshots(SnapshotService snapshotService)
    {
        return snapshotService.completedSnapshots;
    }

    static BoundedMap getPendingSnapshots(SnapshotService snapshotService)
    {
        return snapshotService.pendingSnapshots;
    }

    static CallStackFilter getCallStackProvider(SnapshotService snapshotService)
    {
        return snapshotService.callStackProvider;
    }

    private static char[] decodeChars(String s)
    {
        char[] c = s.toCharArray();
        int len = c.length;
        // A one-char input gets an extra XOR with 59 here, before decodeString applies the cycling
        // key.
        if (len == 1) {
            c[0] = (char)(c[0] ^ 59);
        }
        return c;
    }

    private static String decodeString(char[] c)
    {
        char[] strChars = c;
        int len = c.length;
        int i = 0;
        while (len > i) {
            // XORs the passed array in place with a key chosen by index modulo 5, then interns the
            // resulting string.
            strChars[i] = (char)(strChars[i] ^ (i % 5 != 0 ? (i % 5 != 1 ? (i % 5 != 2 ? (i % 5 != 3 ? 59 : 70) : 39) : 84) : 64));
            i++;
        }
        return new String(strChars).intern();
    }
}
