package com.fenvetra.ee.controller.api.dto.transactionmonitor;

/** The number of exit-point monitor components, one per {@link TransactionExitPointType}. */
public class MonitorComponentTypes {

    public static int count() {
        return TransactionExitPointType.values().length;
    }
}
