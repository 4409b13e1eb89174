package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming.ExclusionRuleSet;

/**
 * Names a Spray request as the servlet naming rules name a servlet request.
 */
class RequestParser extends ExclusionRuleSet {

    RequestParser() {
        super(TransactionMonitorAgentService.getTransactionMonitor());
    }
}
