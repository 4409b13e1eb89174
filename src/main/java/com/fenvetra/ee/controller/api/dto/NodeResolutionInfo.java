package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/** TODO */
public class NodeResolutionInfo {
    private String exitPointSubtype;
    private TransactionExitPointType exitPointType;
    private String properties;

    public String getExitPointSubtype() {
        return exitPointSubtype;
    }

    public TransactionExitPointType getExitPointType() {
        return exitPointType;
    }

    public String getProperties() {
        return properties;
    }
}
