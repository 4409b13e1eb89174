package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CallChain;

/**
 * What a transaction arriving on a thread brings with it before its business transaction is
 * discovered: the correlation header or call chain of its caller, and what the caller hands on
 * (request data, correlation data, whether snapshots are taken, the cross-application call).
 */
public interface TransactionState {

    String getCorrelationHeader();

    CallChain getCallChain();

    void setRequestData(String requestData);

    void setCorrelationData(String correlationData);

    void setSnapshotsEnabled(boolean snapshotsEnabled);

    CrossAppBreadCrumb getCrossAppCorrelation();

    void setCrossAppCorrelation(CrossAppBreadCrumb correlation);

    /** The transaction info that the call chain arrived with. */
    default Object getInfo() {
        return getCallChain();
    }
}
