package com.fenvetra.ee.controller.api.dto.transactionmonitor;

/** TODO */
public class MonitorComponentTypes {

    public static int count() {
        return TransactionExitPointType.values().length;
    }
}
