package com.appdynamics.ee.agent.proxy;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AbstractEntryPointMonitor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.protocol.AgentDelegate2;
import com.fenvetra.protocol.DefaultAgentDelegate;

/**
 * The web entry points of the Python agents that the proxy serves: their transaction definitions,
 * kept under the entry-point type's name.
 */
public class PythonWebTransactionDetector extends AbstractEntryPointMonitor {

	public PythonWebTransactionDetector() {
		super(BusinessTransactionType.PYTHON_WEB, TransactionEntryPointType.PYTHON_WEB);
	}

	@Override
	protected String getName() {
		return TransactionEntryPointType.PYTHON_WEB.name();
	}

	@Override
	protected AgentDelegate2 createDelegate() {
		return new DefaultAgentDelegate();
	}
}
