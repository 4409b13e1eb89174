/*
 * Checks that flushing the thread accumulator of a reporter built with its no-argument constructor
 * returns without throwing; the test makes no assertion.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import org.junit.Test;

public class BackgroundTransactionDataReporterTest {

    @Test
    public void flushingTheThreadAccumulatorOfTheDefaultQueueReporterDoesNothing() {
        new BackgroundTransactionDataReporter().flushThreadAccumulator();
    }
}
