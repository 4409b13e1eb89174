package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;

/**
 * A periodic check of the demarcated transactions that follows its timeout properties.
 */
public interface InvocationDataDispatcher extends Runnable, ServicePropertyListener {
}
