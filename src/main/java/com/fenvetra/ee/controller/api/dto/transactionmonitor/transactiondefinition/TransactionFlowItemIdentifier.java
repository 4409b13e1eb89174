package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

/** TODO */
public class TransactionFlowItemIdentifier {
    private long componentId;
    private boolean componentIdentifier;
    private long unresolvedBackendCallId;

    public void setComponentId(long componentId) {
        this.componentId = componentId;
    }

    public void setComponentIdentifier(boolean componentIdentifier) {
        this.componentIdentifier = componentIdentifier;
    }

    public void setUnresolvedBackendCallId(long unresolvedBackendCallId) {
        this.unresolvedBackendCallId = unresolvedBackendCallId;
    }
}
