package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo;

/** How a POJO business transaction is split by a value of the call. */
public class SplitConfig {
    private String splitOperation;
    private int splitOperationType;

    public String getSplitOperation() {
        return splitOperation;
    }

    public int getSplitOperationType() {
        return splitOperationType;
    }

    public void setSplitOperationType(int splitOperationType) {
        this.splitOperationType = splitOperationType;
    }
}
