/*
 * Keeps snapshot statistics and exposes them as an agent service MBean, together with JDBC and
 * hand-off sampling settings read straight through from SnapshotManager2. Snapshot code calls the
 * SnapshotStatsSource increment and decrement methods, and management callers read the counters,
 * toggle detail mode and reset counts. In detail mode, completed snapshots are also counted per
 * business transaction and per policy in two bounded maps created on first use. The by-transaction
 * and by-policy getters render those maps as newline-separated text.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.BoxedInt;
import com.fenvetra.ee.util.spi.ConfigurationChangeEvent;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

class SnapshotInfoProvider extends com.fenvetra.ee.agent.appagent.kernel.spi.AgentService implements SnapshotInfoProviderMBean, SnapshotStatsSource {
    /**
     * Index 0 is returned when a per-key map was never created, 1 is the MBean type name, 2 is the
     * text used when detail mode is off, and 3 is the format applied to each key and count.
     */
    private static final String[] strings = {decryptString("".toCharArray()), decryptString("".toCharArray()), decryptString("".toCharArray()), decryptString("".toCharArray())};
    private final SnapshotManager2 snapshotService;
    private volatile int numberCompletedSnapshots;
    private volatile int droppedSnapshotCallstackSamples;
    private volatile int callstackSamplesTaken;
    private volatile boolean detailMode;
    /**
     * Created on first use in detail mode and never set back to null; setDetailMode(false) and
     * resetCounts only clear it.
     */
    private volatile ConcurrentMap<String, BoxedInt> snapshotCountsByTransaction;
    /**
     * Unlike the by-transaction map, this one is not cleared when detail mode is turned off; only
     * resetCounts clears it.
     */
    private volatile ConcurrentMap<String, BoxedInt> snapshotCountsByPolicy;
    /**
     * Counts snapshots currently running: it goes up and down with the increment and decrement
     * calls and is read by getNumberOfShapshotsCurrentlyRunning.
     */
    private final ConfigurationChangeEvent numberCurrentSnapshots = new ConfigurationChangeEvent();

    SnapshotInfoProvider(SnapshotManager2 snapshotService, Logger logger) {
        super(logger);
        this.snapshotService = snapshotService;
    }

    @Override // com.fenvetra.ee.agent.appagent.kernel.spi.AgentService
    protected String getMBeanTypeName() {
        return strings[1];
    }

    @Override // com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotInfoProviderMBean
    public void setDetailMode(boolean detailMode) {
        this.detailMode = detailMode;
        // Turning detail mode off discards the per-transaction counts, so turning it on again
        // starts them from zero; per-policy counts are kept.
        if (!detailMode && this.snapshotCountsByTransaction != null) {
            this.snapshotCountsByTransaction.clear();
        }
    }

    @Override // com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotInfoProviderMBean
    public boolean isDetailMode() {
        return this.detailMode;
    }

    @Override // com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotStatsSource
    public void incrementNumberOfCurrentSnapshots() {
        this.numberCurrentSnapshots.increment();
    }

    @Override // com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotStatsSource
    public void decrementNumberOfCurrentSnapshots() {
        this.numberCurrentSnapshots.decrement();
    }

    @Override // com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotStatsSource
    public void incrementCompletedShapshots(String businessTxName, String policyName) {
        // The total is counted whether or not detail mode is on; per-key counts are kept only in
        // detail mode.
        this.numberCompletedSnapshots++;
        if (this.detailMode) {
            // Double-checked creation: the unlocked null check keeps the usual path free of
            // locking, and the second check under the lock stops two threads from each creating a
            // map and losing one map's counts. The field is volatile, so other threads see the new
            // map.
            if (this.snapshotCountsByTransaction == null) {
                synchronized (this) {
                    if (this.snapshotCountsByTransaction == null) {
                        this.snapshotCountsByTransaction = new com.fenvetra.ee.util.javaspecific.BoundedMap();
                    }
                }
            }
            incrementCountInMap(this.snapshotCountsByTransaction, businessTxName);
            // Snapshots with an empty policy name are counted per transaction only.
            if (!com.fenvetra.ee.util.string.StringUtils.isEmpty(policyName)) {
                if (this.snapshotCountsByPolicy == null) {
                    synchronized (this) {
                        if (this.snapshotCountsByPolicy == null) {
                            this.snapshotCountsByPolicy = new com.fenvetra.ee.util.javaspecific.BoundedMap();
                        }
                    }
                }
                incrementCountInMap(this.snapshotCountsByPolicy, policyName);
            }
        }
    }

    private void incrementCountInMap(ConcurrentMap<String, BoxedInt> countMap, String key) {
        // Calling get first avoids creating a counter on every call. If two threads add the same
        // key at once, putIfAbsent returns the counter that was stored first, and the other thread
        // increments that one, so its count is not lost in an unused object.
        BoxedInt counter = countMap.get(key);
        if (counter == null) {
            counter = new BoxedInt(0);
            BoxedInt previousCounter = countMap.putIfAbsent(key, counter);
            if (previousCounter != null) {
                counter = previousCounter;
            }
        }
        counter.increment();
    }

    @Override // com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotInfoProviderMBean
    public boolean isShowRawSQL() {
        return this.snapshotService.isShowRawSQL();
    }

    @Override // com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotInfoProviderMBean
    public int getMinDurationForJDBCCallSample() {
        return this.snapshotService.getMinDurationForJDBCCallSample();
    }

    @Override // com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotInfoProviderMBean
    public int getMinDurationForJDBCResultSetIterationSample() {
        return this.snapshotService.getMinDurationForJDBCResultSetIterationSample();
    }

    @Override // com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotInfoProviderMBean
    public int getMinDurationForCustomActivityHandOffCallSample() {
        return this.snapshotService.getMinDurationForCustomActivityHandOffCallSample();
    }

    @Override // com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotInfoProviderMBean
    public boolean isShouldOptimizeCustomActivityHandOffCallForSampling() {
        return this.snapshotService.isShouldOptimizeCustomActivityHandOffCallForSampling();
    }

    @Override // com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotInfoProviderMBean
    public int getNumberOfShapshotsCurrentlyRunning() {
        return this.numberCurrentSnapshots.getValue();
    }

    @Override // com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotInfoProviderMBean
    public int getNumberOfSnapshotsCompleted() {
        return this.numberCompletedSnapshots;
    }

    @Override // com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotInfoProviderMBean
    public int getNumberOfDroppedCallstackSamples() {
        return this.droppedSnapshotCallstackSamples;
    }

    @Override // com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotInfoProviderMBean
    public int getNumberOfCallstackSamplesTaken() {
        return this.callstackSamplesTaken;
    }

    @Override // com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotInfoProviderMBean
    public String getNumberOfSnapshotsCompletedByTransaction() {
        // If no snapshot has completed in detail mode yet, the map is null and the fixed text at
        // strings[0] is returned instead.
        return this.snapshotCountsByTransaction != null ? getNumberOfSnapshotsCompletedByFromMap(this.snapshotCountsByTransaction) : strings[0];
    }

    @Override // com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotInfoProviderMBean
    public String getNumberOfSnapshotsCompletedByPolicy() {
        return this.snapshotCountsByPolicy != null ? getNumberOfSnapshotsCompletedByFromMap(this.snapshotCountsByPolicy) : strings[0];
    }

    private String getNumberOfSnapshotsCompletedByFromMap(Map<String, BoxedInt> snapshotCountsMap) {
        boolean bcIfBlock = AgentFlags.infoProviderFlag;
        StringBuilder sb = new StringBuilder();
        // With detail mode off and the flag false, the result is just the strings[2] text and the
        // map is not read.
        if (!this.detailMode) {
            sb.append(strings[2]);
            if (!bcIfBlock) {
                return sb.toString();
            }
        }
        if (snapshotCountsMap != null) {
            Iterator it = snapshotCountsMap.entrySet().iterator();
            while (true) {
                if (it.hasNext()) {
                    Map.Entry<String, BoxedInt> entry = (Map.Entry) it.next();
                    String key = entry.getKey();
                    BoxedInt count = entry.getValue();
                    // A newline goes only before each entry after the first piece of text, so
                    // entries a=3 and b=1 give two lines with no trailing newline.
                    if (sb.length() > 0) {
                        sb.append('\n');
                    }
                    sb.append(String.format(strings[3], key, Integer.valueOf(count.getValue())));
                    // When the flag is set, only the first entry is written.
                    if (bcIfBlock) {
                        break;
                    }
                } else {
                    break;
                }
            }
        }
        return sb.toString();
    }

    @Override // com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotStatsSource
    public void incrementDroppedCallstackSamples() {
        this.droppedSnapshotCallstackSamples++;
    }

    @Override // com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotStatsSource
    public void incrementCallstackSamplesTaken() {
        this.callstackSamplesTaken++;
    }

    @Override // com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotInfoProviderMBean
    public void resetCounts() {
        // Clears the taken, dropped and completed counters and both per-key maps; the
        // currently-running count is left as it is, because it moves only with the increment and
        // decrement calls.
        this.callstackSamplesTaken = 0;
        this.droppedSnapshotCallstackSamples = 0;
        this.numberCompletedSnapshots = 0;
        if (this.snapshotCountsByTransaction != null) {
            this.snapshotCountsByTransaction.clear();
        }
        if (this.snapshotCountsByPolicy != null) {
            this.snapshotCountsByPolicy.clear();
        }
    }

    // XOR-decodes an obfuscated string constant
    private static String decryptString(char[] carr) {
        int carrLength = carr.length;
        char[] carr2 = carr;
        for (int i = 0; carrLength > i; i++) {
            // Same in-place XOR with a five-char key repeated by i % 5, applied to each of the
            // four constants above.
            carr2[i] = (char) (carr2[i] ^ "\nk.~z".charAt(i % 5));
        }
        return new String(carr2).intern();
    }
}
