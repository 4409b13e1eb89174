package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.util.spi.LongCounter;

/**
 * An exit call seen by the {@link TransactionMetricsCollector}, by the name of its aggregator, with the number of times
 * it was called since the last report.
 */
public class ExitCallEntry {

    final TransactionMetricsCollector collector;
    final String name;
    final ExitCallInfo info;
    final LongCounter callCounter = new LongCounter();

    ExitCallEntry(TransactionMetricsCollector collector, String name, ExitCallInfo info) {
        this.collector = collector;
        this.name = name;
        this.info = info;
    }

    public String toString() {
        return name + " " + info + " " + callCounter.get();
    }
}
