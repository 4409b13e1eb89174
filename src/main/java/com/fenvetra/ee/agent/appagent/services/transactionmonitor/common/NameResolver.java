package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.util.spi.ValueHolder;

/**
 * Names the business transaction of an intercepted call from the rule that it matched.
 */
public interface NameResolver {

    String resolveName(TransactionContext4 context, IMatchPointRule rule, String separator, ValueHolder matched);
}
