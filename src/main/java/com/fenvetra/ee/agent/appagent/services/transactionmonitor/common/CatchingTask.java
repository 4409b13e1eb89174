/*
 * Runs one cycle of the registry as a cleanup hook, tracing before the call and catching any
 * Throwable from runCycle as a warning, so no failure propagates to whoever calls run.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.util.javaspecific.CleanupHook;
import com.fenvetra.util.org.apache.log4j.Logger;

public class CatchingTask implements CleanupHook {

    private final BusinessTransactionRegistry target;
    private final Logger logger;

    public CatchingTask(BusinessTransactionRegistry btReg, Logger logger) {
        this.target = btReg;
        this.logger = logger;
    }

    public void run() {
        try {
            if (logger.isTraceEnabled()) {
                logger.trace("");
            }
            target.runCycle();
        }
        catch (Throwable e) {
            logger.warn("", e);
        }
    }
}
