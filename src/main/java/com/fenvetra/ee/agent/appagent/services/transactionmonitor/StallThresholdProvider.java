package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTCurrentMinuteThresholds;

/**
 * Gives the stall detection of the in-flight transactions the thresholds of a business transaction in the
 * current minute, or null when it has none.
 */
public interface StallThresholdProvider {
    BTCurrentMinuteThresholds getThresholds(TransactionContext businessTransaction);
}
