package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;

/**
 * What business-transaction discovery reads of an entry-point type: the match-point configuration in force.
 */
public interface EntryContext {

    TransactionMatchPointConfig getMatchPointConfig();
}
