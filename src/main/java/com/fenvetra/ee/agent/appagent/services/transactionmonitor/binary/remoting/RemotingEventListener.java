package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BaseTransactionDiscovery;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MatchPointMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

/**
 * The detector of binary-remoting entry points (a Thrift server's processed call): the call starts a
 * business transaction that continues its caller's or that the controller's discovery rules name.
 */
public class RemotingEventListener extends BaseTransactionDiscovery {

    public RemotingEventListener(TransactionMonitor transactionServices) {
        super(transactionServices);
    }

    @Override
    protected BusinessTransactionType getTransactionType() {
        return BusinessTransactionType.POJO;
    }

    @Override
    protected TransactionEntryPointType getEntryPointType() {
        return TransactionEntryPointType.BINARY_REMOTING;
    }

    @Override
    protected MatchPointMatcher getMatchPointMatcher() {
        return null;
    }

    @Override
    protected boolean matchesEntryPoint(TransactionContext4 transactionContext) {
        return false;
    }
}
