package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * What runs when the registry of in-flight transactions refuses a transaction at its bound: it warns
 * once, naming the node, until the registry is reset.
 */
public class SafetyChecker implements Runnable {

    private static final Logger logger = Logger.getLogger(SafetyChecker.class.getName());

    private final TransactionMonitor transactionMonitor;
    private volatile boolean warned;

    public SafetyChecker(TransactionMonitor transactionMonitor, Scheduler scheduler, CommonServices commonServices,
                         IConfigManager configManager) {
        this.transactionMonitor = transactionMonitor;
    }

    @Override
    public void run() {
        if (!warned) {
            warned = true;
            logger.warn("The registry of in-flight transactions is full on node " + transactionMonitor.getConfigChannel().getComponentNodeName()
                    + ": further transactions are not tracked for stalls");
        }
    }

    /** Warns again at the next refusal. */
    public void reset() {
        warned = false;
    }
}
