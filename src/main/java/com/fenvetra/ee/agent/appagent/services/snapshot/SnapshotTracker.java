/*
 * Limits how many snapshots one transaction may take under a SnapshotPolicy. The constructor
 * records the transaction's creation time as startTime and the current clock time as
 * lastSnapshotTime. The limit fields maxTotal, minIntervalMs, maxRecent and maxErrors stay 0 until
 * their setters are called. Counts of total, recent and error snapshots live in
 * ConfigurationChangeEvent objects, which recordSnapshot, rollbackSnapshot and resetCounters
 * adjust. shouldSnapshot compares those counts and the elapsed time with the limits, and
 * tryBeginSnapshot consults the shared threshold evaluator through passesThreshold.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ThresholdCompareResult;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.util.AgentCounters;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.DateFormatter;
import com.fenvetra.ee.util.spi.ConfigurationChangeEvent;
import com.fenvetra.ee.util.spi.ConfigurationChangeEvent;
import com.fenvetra.util.org.apache.log4j.Logger;

public class SnapshotTracker
implements SnapshotPolic2 {
    /**
     * The logger name is decoded at class initialization through toDecodeChars and then
     * decryptString.
     */
    private static final Logger logger = Logger.getLogger(SnapshotTracker.decryptString(SnapshotTracker.toDecodeChars("")));
    private SnapshotPolicy policy;
    private long startTime;
    private long lastSnapshotTime;
    private TransactionContext transaction;
    private boolean enabled;
    private int maxTotal;
    private int minIntervalMs;
    private int maxRecent;
    private int maxErrors;
    private String label;
    private ConfigurationChangeEvent totalSnapshots = new ConfigurationChangeEvent();
    private ConfigurationChangeEvent recentSnapshots = new ConfigurationChangeEvent();
    /**
     * Raised by tryBeginSnapshot on its enabled path and zeroed by resetCounters; shouldSnapshot
     * compares it with maxErrors.
     */
    private ConfigurationChangeEvent errorSnapshots = new ConfigurationChangeEvent();
    private String identifier;
    /**
     * Debug and toString text fragments decoded at class initialization; the methods below pick
     * them by index.
     */
    private static final String[] messages = new String[]{SnapshotTracker.decryptString(SnapshotTracker.toDecodeChars("")), SnapshotTracker.decryptString(SnapshotTracker.toDecodeChars("")), SnapshotTracker.decryptString(SnapshotTracker.toDecodeChars("")), SnapshotTracker.decryptString(SnapshotTracker.toDecodeChars("")), SnapshotTracker.decryptString(SnapshotTracker.toDecodeChars("")), SnapshotTracker.decryptString(SnapshotTracker.toDecodeChars("")), SnapshotTracker.decryptString(SnapshotTracker.toDecodeChars("")), SnapshotTracker.decryptString(SnapshotTracker.toDecodeChars("")), SnapshotTracker.decryptString(SnapshotTracker.toDecodeChars("")), SnapshotTracker.decryptString(SnapshotTracker.toDecodeChars("")), SnapshotTracker.decryptString(SnapshotTracker.toDecodeChars("")), SnapshotTracker.decryptString(SnapshotTracker.toDecodeChars("")), SnapshotTracker.decryptString(SnapshotTracker.toDecodeChars("")), SnapshotTracker.decryptString(SnapshotTracker.toDecodeChars(""))};

    public SnapshotTracker(SnapshotPolicy policy, TransactionContext transaction, boolean enabled, String identifier) {
        this.policy = policy;
        this.transaction = transaction;
        // Taken from the transaction rather than the clock; equals and hashCode both depend on it.
        this.startTime = transaction.getCreatedTime();
        this.enabled = enabled;
        this.identifier = identifier;
        // Because this starts at construction time, the first elapsed-time check in shouldSnapshot
        // measures from when the tracker was built.
        this.lastSnapshotTime = Clock.currentTimeMillis();
    }

    public SnapshotPolicy getPolicy() {
        return this.policy;
    }

    public void setPolicy(SnapshotPolicy policy) {
        this.policy = policy;
    }

    public long getStartTime() {
        return this.startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public int getMaxTotal() {
        return this.maxTotal;
    }

    public void setMaxTotal(int maxSnapshots) {
        this.maxTotal = maxSnapshots;
    }

    public int getMinIntervalMs() {
        return this.minIntervalMs;
    }

    public void setMinIntervalMs(int minIntervalMs) {
        this.minIntervalMs = minIntervalMs;
    }

    public int getTotalSnapshots() {
        return this.totalSnapshots.get();
    }

    public int getRecentSnapshots() {
        return this.recentSnapshots.get();
    }

    public int getMaxRecent() {
        return this.maxRecent;
    }

    public void setMaxRecent(int maxRecent) {
        this.maxRecent = maxRecent;
    }

    /**
     * Raises both counters together; rollbackSnapshot is its inverse, so a record followed by a
     * rollback leaves both counts where they were.
     */
    public void recordSnapshot() {
        this.recentSnapshots.increment();
        this.totalSnapshots.increment();
    }

    public void rollbackSnapshot() {
        this.recentSnapshots.decrement();
        this.totalSnapshots.decrement();
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public long getLastSnapshotTime() {
        return this.lastSnapshotTime;
    }

    public void setLastSnapshotTime(long lastSnapshotTime) {
        this.lastSnapshotTime = lastSnapshotTime;
    }

    /**
     * Leaves recentSnapshots untouched. For example, total 4, recent 2 and errors 1 become 0, 2
     * and 0.
     */
    public void resetCounters() {
        this.totalSnapshots.set(0);
        this.errorSnapshots.set(0);
    }

    public int getMaxErrors() {
        return this.maxErrors;
    }

    public void setMaxErrors(int maxErrors) {
        this.maxErrors = maxErrors;
    }

    public int getErrorSnapshots() {
        return this.errorSnapshots.get();
    }

    /**
     * Checks the limits in a fixed order and returns false at the first one that stops it. The
     * order is total against maxTotal, recent against maxRecent, errors against maxErrors, and
     * then elapsed time against minIntervalMs. It returns true only when none of these stops it.
     * Because the limits default to 0, a tracker whose setters were never called fails the first
     * check at once, since 0 >= 0.
     */
    public boolean shouldSnapshot() {
        // For example, maxTotal 5 with 5 snapshots counted returns false, while 4 moves on to the
        // recent limit.
        if (this.totalSnapshots.get() >= this.maxTotal) {
            if (logger.isDebugEnabled()) {
                logger.debug(messages[7] + this.totalSnapshots + "" + this.maxTotal);
            }
            return false;
        }
        if (this.recentSnapshots.get() >= this.maxRecent) {
            if (logger.isDebugEnabled()) {
                logger.debug(messages[6] + this.recentSnapshots.get() + "" + this.maxRecent);
            }
            return false;
        }
        // The error limit applies only when the tracker is enabled and maxErrors is nonzero, so a
        // maxErrors of 0 imposes no error limit.
        if (this.enabled && this.maxErrors != 0 && this.errorSnapshots.get() >= this.maxErrors) {
            if (logger.isDebugEnabled()) {
                logger.debug(messages[3] + this.errorSnapshots.get() + "" + this.maxErrors);
            }
            return false;
        }
        if (Clock.currentTimeMillis() - this.lastSnapshotTime >= this.minIntervalMs) {
            if (logger.isDebugEnabled()) {
                logger.debug(messages[5] + DateFormatter.formatTime(this.lastSnapshotTime) + messages[4] + this.minIntervalMs + messages[2] + DateFormatter.formatTime(Clock.currentTimeMillis()));
            }
            return false;
        }
        if (logger.isDebugEnabled()) {
            logger.debug(messages[1] + this.totalSnapshots + messages[0] + this.recentSnapshots + "" + this.maxErrors);
        }
        return true;
    }

    public String getLabel() {
        return this.label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * When disabled, returns true at once without touching any counter or the evaluator. When
     * enabled, errorSnapshots is raised before the threshold check and keeps that increase
     * whatever the check decides.
     */
    public boolean tryBeginSnapshot(int type, boolean force) {
        if (this.enabled) {
            if (logger.isDebugEnabled()) {
                logger.debug(SnapshotTracker.messages[11] + this.startTime + SnapshotTracker.messages[10] + this.errorSnapshots);
            }
            this.errorSnapshots.increment();
            if (this.passesThreshold(type, force)) {
                if (logger.isDebugEnabled()) {
                    logger.debug(SnapshotTracker.messages[8]);
                }
                return true;
            }
            if (logger.isDebugEnabled()) {
                logger.debug(SnapshotTracker.messages[9]);
            }
            // A rejected attempt lowers the recent and total counters by one each and returns
            // false.
            this.rollbackSnapshot();
            return false;
        }
        return true;
    }

    /**
     * force skips the evaluator entirely. Otherwise the shared service's threshold evaluator
     * judges this transaction for the given type, and any result other than BELOW_THRESHOLD counts
     * as passing.
     */
    private boolean passesThreshold(int type, boolean force) {
        if (force) {
            return true;
        }
        return TransactionMonitorAgentService.getInstance().getThresholdEvaluator().evaluate(this.transaction, type).getResult() != ThresholdCompareResult.Result.BELOW_THRESHOLD;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || this.getClass() != o.getClass()) {
            return false;
        }
        SnapshotTracker that = (SnapshotTracker)o;
        if (this.startTime != that.startTime) {
            return false;
        }
        // Policies are compared by reference, so two trackers holding equal but distinct policy
        // objects are unequal.
        return this.policy == that.policy;
    }

    public String getIdentifier() {
        return this.identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public TransactionContext getTransaction() {
        return this.transaction;
    }

    @Override
    public int hashCode() {
        // Read once up front; when it is true, each call also increments AgentCounters.callCount.
        boolean counting = AgentCounters.trackingEnabled;
        int result = this.policy != null ? this.policy.hashCode() : 0;
        // Folds the 64-bit startTime into an int by XORing its high and low halves, as
        // Long.hashCode does.
        result = 31 * result + (int)(this.startTime ^ this.startTime >>> 32);
        result = 31 * result + this.maxTotal;
        result = 31 * result + this.minIntervalMs;
        result = 31 * result + (this.totalSnapshots != null ? this.totalSnapshots.hashCode() : 0);
        result = 31 * result + (this.recentSnapshots != null ? this.recentSnapshots.hashCode() : 0);
        if (counting) {
            int count = AgentCounters.callCount;
            AgentCounters.callCount = count + 1;
        }
        return result;
    }

    @Override
    public String toString() {
        return messages[12] + this.policy + messages[13] + this.startTime + "";
    }

    // Single-character inputs get their first character pre-masked.
    private static char[] toDecodeChars(String encoded) {
        // Together with decryptString's index-0 key 0x17, a one-character input ends up XORed with
        // 0x18 in all. Longer inputs pass through unchanged.
        char[] charArray = encoded.toCharArray();
        if (charArray.length == 1) {
            charArray[0] = (char)(charArray[0] ^ 0xF);
        }
        return charArray;
    }

    // Decodes a string masked with a repeating five-key XOR.
    private static String decryptString(char[] encryptedStringChars) {
        // Writes back into the given array, which toDecodeChars supplies as a fresh copy from
        // toCharArray. The result is interned, so equal decoded text yields one shared String
        // instance.
        char[] decodedCharArray = encryptedStringChars;
        int charArrayLength = decodedCharArray.length;
        int charTempChar = 0;
        for (int index = 0; charArrayLength > index; ++index) {
            charTempChar = decodedCharArray[index];
            switch (index % 5) {
                case 0: {
                    charTempChar ^= 0x17;
                    break;
                }
                case 1: {
                    charTempChar ^= 0x71;
                    break;
                }
                case 2: {
                    charTempChar ^= 0x4D;
                    break;
                }
                case 3: {
                    charTempChar ^= 0x3B;
                    break;
                }
                default: {
                    charTempChar ^= 0xF;
                }
            }
            decodedCharArray[index] = (char)charTempChar;
        }
        return new String(decodedCharArray).intern();
    }
}
