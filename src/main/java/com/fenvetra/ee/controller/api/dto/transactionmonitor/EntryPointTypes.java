package com.fenvetra.ee.controller.api.dto.transactionmonitor;

/** TODO */
public class EntryPointTypes {

    public static int count() {
        return TransactionEntryPointType.values().length;
    }
}
