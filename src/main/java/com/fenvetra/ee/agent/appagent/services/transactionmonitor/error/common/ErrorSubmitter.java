/*
 * A Runnable that, once built with a scheduler, runs itself every 60 seconds after a first wait of
 * 60 seconds. Each run clears the error collector's counters.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpResponseErrorDetector;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Keeps the error collector's event rate per minute: its rate counters start again from zero
 * each minute.
 */
class ErrorSubmitter implements Runnable {

    private static final long RATE_PERIOD_SECONDS = 60L;

    private final ErrorCollector collector;

    ErrorSubmitter(ErrorCollector collector, Logger logger, CommonServices services, Scheduler scheduler,
                   HttpResponseErrorDetector responseErrorDetector) {
        this.collector = collector;
        // With a null scheduler nothing is scheduled, so the counters are cleared only if some
        // caller invokes run directly.
        if (scheduler != null) {
            scheduler.schedule(this, RATE_PERIOD_SECONDS, RATE_PERIOD_SECONDS, AgentTimeUnit.SECONDS);
        }
    }

    public void run() {
        collector.resetCounters();
    }
}
