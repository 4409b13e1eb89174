package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;

/**
 * Decides whether an intercepted call matches one business transaction rule of its technology.
 */
public interface MatchPointMatcher {

    public boolean matches(TransactionContext4 context, IMatchPointRule rule, String name, boolean strict);
}
