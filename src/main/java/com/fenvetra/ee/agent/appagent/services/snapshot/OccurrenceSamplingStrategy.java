/*
 * Decides per business transaction whether to take a snapshot on every Nth occurrence, with N
 * taken from each transaction's snapshot collection policy. updateConfigurations rebuilds the
 * interval map. evaluate counts calls per transaction in sampleCounters and grants a snapshot on
 * each multiple of N. A single shared counter caps the snapshots granted across all transactions
 * at MAX_SAMPLES_PER_WINDOW. The constructor schedules a CounterResetTask that is given this
 * instance, and getCounter lets package code reach that shared counter.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.util.AgentCounters;
import com.fenvetra.ee.agent.util.BoxedInt;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.SnapshotCollectionPolicy;
import com.fenvetra.ee.rest.controller.request.BTConfigurations;
import com.fenvetra.ee.util.spi.ConfigurationChangeEvent;
import com.fenvetra.ee.util.spi.LongCounter;
import com.fenvetra.ee.util.javaspecific.BoundedMap;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ConfigurationChangeEvent;
import com.fenvetra.ee.util.spi.LongCounter;
import com.fenvetra.ee.util.spi.Scheduler;

public class OccurrenceSamplingStrategy implements SnapshotStrategy {
    /**
     * Cap on snapshots granted across all transactions; evaluate grants one only while the shared
     * counter is below it.
     */
    public static final int MAX_SAMPLES_PER_WINDOW = 10;
    /**
     * Maps business transaction id to N; only transactions whose policy enables occurrence
     * collection get an entry.
     */
    private BoundedMap<Long, BoxedInt> occurrenceIntervals = new BoundedMap();
    /**
     * Per-transaction call counts; updateConfigurations does not clear them, so counting carries
     * on across reconfigurations.
     */
    private BoundedMap<Long, LongCounter> sampleCounters = new BoundedMap();
    private ConfigurationChangeEvent counter = new ConfigurationChangeEvent(0);
    private static final String[] strings = new String[]{decodeString("".toCharArray()), decodeString("".toCharArray()), decodeString("".toCharArray())};

    // Undoes the position-keyed XOR applied to the embedded string constants.
    private static String decodeString(char[] chars) {
        int mask = chars.length;
        int u = 0;
        do {
            char[] cArray = chars;
            int n = u;
            if (mask > n) {
                cArray = chars;
                int n2 = u = u;
                cArray[n2] = (char)(cArray[n2] ^ (u % 5 != 0 ? (u % 5 != 1 ? (u % 5 != 2 ? (u % 5 != 3 ? 31 : 82) : 54) : 75) : 2));
                ++u;
                continue;
            }
            break;
        } while (true);
        return new String(chars).intern();
    }

    /**
     * The task is scheduled with 60 and 60 in seconds and receives this instance, so it can reach
     * the shared counter through getCounter.
     */
    public OccurrenceSamplingStrategy(Scheduler executor) {
        executor.schedule(new CounterResetTask(this), 60L, 60L, AgentTimeUnit.SECONDS);
    }

    public SnapshotPolicy getPolicy() {
        return SnapshotPolicy.OCCURRENCE_SAMPLING;
    }

    public void updateConfigurations(BTConfigurations configurations) {
        boolean u = AgentCounters.controlFlag != 0;
        // Clearing first drops transactions whose policy no longer enables occurrence collection.
        this.occurrenceIntervals.clear();
        for (Long btId : configurations.getConfigurations().keySet()) {
            SnapshotCollectionPolicy policy = configurations.getConfigurations().get((Object)btId).getPolicy();
            if (policy.isOccuranceSnapshotCollectionEnabled()) {
                this.occurrenceIntervals.put(btId, new BoxedInt(policy.getNthOccurance()));
            }
            if (u) break;
        }
    }

    public SnapshotConfig2 evaluate(TransactionContext4 context, long btId) {
        BoxedInt interval = this.occurrenceIntervals.get((Object)btId);
        // -1 marks a transaction with no configured interval, which goes straight to the default
        // result.
        int iInterval = interval == null ? -1 : interval.getValue();
        if (iInterval != -1) {
            LongCounter oCounter = this.sampleCounters.get((Object)btId);
            if (oCounter == null) {
                oCounter = new LongCounter(0L);
                // If another thread inserted a counter first, its counter is used so both threads
                // count on the same one.
                LongCounter nCounter = this.sampleCounters.putIfAbsent(btId, oCounter);
                if (nCounter != null) {
                    oCounter = nCounter;
                }
            }
            // The count advances even when the window cap blocks a snapshot, so a blocked Nth call
            // is not retried. With N = 5, calls 5, 10 and 15 qualify; if the cap is already
            // reached at call 5, the next chance is call 10.
            oCounter.increment();
            if (oCounter.get() % (long)iInterval == 0L && this.counter.get() < MAX_SAMPLES_PER_WINDOW) {
                this.counter.incrementAndGet();
                return new SnapshotConfig2(true, SnapshotReason.occurrenceSampling(iInterval));
            }
        }
        return SnapshotConfig2.defaultInstance;
    }

    /**
     * Builds a description from constant labels, both maps and the shared counter.
     */
    public String toString() {
        return strings[1] + this.occurrenceIntervals + strings[2] + this.sampleCounters + strings[0] + this.counter + '}';
    }

    static ConfigurationChangeEvent getCounter(OccurrenceSamplingStrategy occurrenceSamplingStrategy) {
        return occurrenceSamplingStrategy.counter;
    }
}
