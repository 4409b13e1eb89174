package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Once a task that a transaction handed to another thread ended, gives the hand-off exit call in the
 * handing transaction's snapshot the time that the continued segment ran.
 */
public final class SnapshotCorrelationUpdater {

    private SnapshotCorrelationUpdater() {
    }

    public static void update(Logger logger, TransactionInfo trackingInfo, TransactionContext4 continued,
                              TransactionMonitor transactionMonitor) {
        SnapshotExitCall exitCall = trackingInfo.getExitCall();
        if (exitCall == null || !exitCall.isValid() || continued == null) {
            return;
        }
        int elapsed = (int) Math.max(0L, Clock.now() - continued.getStartTime());
        exitCall.setTimeTakenInMillis(elapsed);
        if (logger.isDebugEnabled()) {
            logger.debug("Continued segment of " + trackingInfo.getLabel() + " ran " + elapsed + " ms");
        }
    }
}
