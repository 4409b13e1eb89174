package com.fenvetra.ee.controller.api.dto.transactionmonitor;

/** The number of exit-point types, for arrays indexed by {@link TransactionExitPointType#ordinal()}. */
public class ExitPointTypes {

    public static int count() {
        return TransactionExitPointType.values().length;
    }
}
