package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.util.javaspecific.BooleanHolder;

/**
 * Names the business transaction of an entry point that a rule matched, from the rule's properties.
 */
public interface RuleNameProvider {
    String buildRuleName(TransactionContext4 context, IMatchPointRule rule, String className, BooleanHolder checkQueue);
}
