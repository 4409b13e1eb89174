package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;

/**
 * The statistics of the exit calls to one component with one detail string during a report period:
 * the number of calls, their total time and the extremes. It is an entry of a {@link TransactionHashTable},
 * chained in its bucket and ranked in the table's order by its total time.
 */
public class TransactionRecord {

    /** Orders records by their value, smallest first: the first is the one evicted from a full table. */
    public static final Comparator<TransactionRecord> FACTORY = new ValueComparator();

    final int hash;
    TransactionRecord next;
    final String webRequestUri;
    final String applicationName;
    String type;
    private String callerName;
    private long count;
    private long totalTime;
    private long maxTime = -1L;
    private long minTime = -1L;
    /** The place of this record in its table's order, -1 while it has none. */
    int index;
    private final Collection<String> snapshotIds = new HashSet<String>();

    /**
     * @param webRequestUri   the component that was called
     * @param applicationName the detail string of the calls
     * @param count           the calls, with their total time, longest and shortest time (-1 when not measured)
     * @param callerName      the calling business transaction, or null
     * @param type            the name of the exit point
     * @param index           the place in the table's order (-1: not placed yet)
     */
    TransactionRecord(TransactionRecord next, int hash, String webRequestUri, String applicationName, int count,
                      int totalTime, int maxTime, int minTime, String callerName, String type, int index) {
        this.next = next;
        this.hash = hash;
        this.webRequestUri = webRequestUri;
        this.applicationName = applicationName;
        this.callerName = callerName;
        this.type = type;
        this.index = index;
        add(count, totalTime, maxTime, minTime);
    }

    boolean matches(String webRequestUri, String applicationName) {
        return this.webRequestUri.equals(webRequestUri) && this.applicationName.equals(applicationName);
    }

    void update(String webRequestUri, String applicationName, String callerName, String type, int count, int totalTime,
                int maxTime, int minTime, TransactionRecordQueue order) {
        order.remove(this);
        this.callerName = callerName;
        this.type = type;
        add(count, totalTime, maxTime, minTime);
        order.add(this);
    }

    private void add(int count, int totalTime, int maxTime, int minTime) {
        this.count += count;
        this.totalTime += totalTime;
        // a single call has no extremes of its own: its time is both
        long max = maxTime >= 0 ? maxTime : (count == 1 ? totalTime : -1L);
        long min = minTime >= 0 ? minTime : (count == 1 ? totalTime : -1L);
        if (max >= 0 && max > this.maxTime) {
            this.maxTime = max;
        }
        if (min >= 0 && (this.minTime < 0 || min < this.minTime)) {
            this.minTime = min;
        }
    }

    /** The rank of this record: its total time, capped to an int. */
    public int getValue() {
        return (int) Math.min(totalTime, Integer.MAX_VALUE);
    }

    public String getComponentId() {
        return webRequestUri;
    }

    public String getDetailString() {
        return applicationName;
    }

    public String getCallerName() {
        return callerName;
    }

    public long getCount() {
        return count;
    }

    public long getTotalTime() {
        return totalTime;
    }

    public long getMaxTime() {
        return maxTime;
    }

    public long getMinTime() {
        return minTime;
    }

    public Collection<String> getSnapshotIds() {
        return snapshotIds;
    }
}
