package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming.ExclusionNaming;

/**
 * Matches a Spray request against the servlet rules of the business transactions, with the
 * servlet's ignore rules and the request parser's naming.
 */
class ServletEntryResolver extends ServletMatcher {

    ServletEntryResolver(RequestParser parser) {
        this(TransactionMonitorAgentService.getTransactionMonitor(), parser);
    }

    private ServletEntryResolver(TransactionMonitor monitor, RequestParser parser) {
        super(monitor, new ExclusionNaming(monitor), parser);
    }
}
