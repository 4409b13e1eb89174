/*
 * Each run swaps the collector's entry-point and exit-call caches for fresh empty maps and moves
 * the last report time to now. When either old map held anything, it posts one INFO
 * AGENT_DIAGNOSTICS event mapping each key to its hit or call count. The swap comes before any
 * count is read, so the report works on maps no longer installed in the collector.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.controller.api.dto.TransactionMapper;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.javaspecific.BoundedMap;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reports, each period, the entry points and exit calls that the {@link TransactionMetricsCollector} saw since its last
 * report, as an agent event with their hit counts, and starts counting afresh.
 */
public class MetricsReportTask implements Runnable {

    private final TransactionMetricsCollector collector;
    private final long periodSeconds;

    public MetricsReportTask(TransactionMetricsCollector collector, long periodSeconds) {
        this.collector = collector;
        this.periodSeconds = periodSeconds;
    }

    @SuppressWarnings("unchecked")
    public void run() {
        // getAndSet installs the new map and returns the old one in one step; the unchecked casts
        // are what the annotation above covers.
        BoundedMap<String, TransactionMapper> entryPoints = (BoundedMap<String, TransactionMapper>)
                TransactionMetricsCollector.getEntryPointCache(collector).getAndSet(new BoundedMap<String, TransactionMapper>());
        BoundedMap<String, ExitCallEntry> exitCalls = (BoundedMap<String, ExitCallEntry>)
                TransactionMetricsCollector.getExitCallCache(collector).getAndSet(new BoundedMap<String, ExitCallEntry>());
        long since = TransactionMetricsCollector.getLastReportTime(collector);
        // The report time moves forward even when nothing is posted, so an empty period still
        // starts the next window at now.
        long now = TransactionMetricsCollector.setLastReportTime(collector, Clock.currentTimeMillis());
        if (entryPoints.isEmpty() && exitCalls.isEmpty()) {
            return;
        }
        Map<String, String> details = new LinkedHashMap<String, String>();
        // LinkedHashMap keeps entry points ahead of exit calls. An exit-call key equal to an
        // entry-point key overwrites that entry point's count.
        for (Map.Entry<String, TransactionMapper> e : entryPoints.entrySet()) {
            details.put(e.getKey(), String.valueOf(e.getValue().getHitCount()));
        }
        for (Map.Entry<String, ExitCallEntry> e : exitCalls.entrySet()) {
            details.put(e.getKey(), String.valueOf(e.getValue().callCounter.get()));
        }
        // The debug check avoids building the message text when debug logging is off.
        if (TransactionMetricsCollector.getLogger().isDebugEnabled()) {
            TransactionMetricsCollector.getLogger().debug("Usage since " + since + " (every " + periodSeconds + " s): " + details);
        }
        // The event is stamped with now, the new report time, and its message names since, the
        // previous one.
        TransactionMetricsCollector.getMetricsContext(collector).postEvent(new AgentEventData(now, NotificationSeverity.INFO,
                EventType.AGENT_DIAGNOSTICS, details, "Entry points and exit calls seen since " + since));
    }
}
