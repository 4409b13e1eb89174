/*
 * Checks that ExitCallTracker2.applyFilter returns false when passed null instead of a
 * transaction.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ExitCallTracker2Test {

    @Test
    public void noTransactionHasNoCorrelationConfig() {
        assertFalse(ExitCallTracker2.applyFilter(null));
    }
}
