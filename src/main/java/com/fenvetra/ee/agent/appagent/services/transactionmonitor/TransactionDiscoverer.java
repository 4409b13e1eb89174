package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Starts the discovery of business transactions before the entry points are instrumented: the
 * registry that the entry points register the transactions they discover in is made now.
 */
class TransactionDiscoverer {

    private static final Logger logger = Logger.getLogger(TransactionDiscoverer.class);

    private final AgentContext engine;

    TransactionDiscoverer(AgentContext engine) {
        this.engine = engine;
    }

    void start() {
        TransactionMonitorAgentService.getTransactionMonitor().getBusinessTransactionRegistry();
        if (logger.isDebugEnabled()) {
            logger.debug("Business transaction discovery started on " + engine);
        }
    }
}
