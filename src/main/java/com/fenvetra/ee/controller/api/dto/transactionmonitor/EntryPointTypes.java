package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import java.util.Arrays;
import java.util.List;

/** The number of entry-point types, for arrays indexed by {@link TransactionEntryPointType#ordinal()}. */
public class EntryPointTypes {

    public static int count() {
        return TransactionEntryPointType.values().length;
    }

    public static List<TransactionEntryPointType> getTypes() {
        return Arrays.asList(TransactionEntryPointType.values());
    }
}
