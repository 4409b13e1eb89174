package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MethodInvocationContext;

/**
 * The invocation of a method that a remote caller entered the application through: its transaction is named
 * after the method alone (see {@link MethodTransactionNamer}).
 */
public class RemoteEntryContext extends MethodInvocationContext {
}
