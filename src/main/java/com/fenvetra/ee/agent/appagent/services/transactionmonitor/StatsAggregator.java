package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import java.util.Map;

/**
 * Collects the exit calls of a report period into top-statistics per exit point.
 */
public interface StatsAggregator {

    /**
     * Adds calls to a component.
     *
     * @param componentId  the component that was called
     * @param exitPoint    the name of the exit point, which selects the statistics
     * @param callerName   the calling business transaction, or null
     * @param count        the number of calls
     * @param totalTime    their total time in ms
     * @param maxTime      the longest call in ms, -1 when not measured
     * @param minTime      the shortest call in ms, -1 when not measured
     * @param detailString what was called
     */
    void record(String componentId, String exitPoint, String callerName, int count, int totalTime, int maxTime,
                int minTime, String detailString);

    /** Hands over the statistics collected so far, by exit point, and starts a new period. */
    Map<String, TopSummaryStatsCollector> snapshotAndReset();

    default Map<String, TopSummaryStatsCollector> drain() {
        return snapshotAndReset();
    }
}
