package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext4;

/**
 * The entry point of a Struts action, as the action rules of business transactions match it.
 */
public interface TransactionNamer extends TransactionContext4 {

    String getActionClassName();

    String getActionName();

    String getMethodName();
}
