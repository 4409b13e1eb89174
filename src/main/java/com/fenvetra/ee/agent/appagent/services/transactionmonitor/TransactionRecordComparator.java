package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import java.util.Comparator;

/**
 * Orders records by their value, largest first: the top of a period's statistics.
 */
public class TransactionRecordComparator implements Comparator<TransactionRecord> {

    private final Comparator<TransactionRecord> byValue = new ValueComparator();

    public int compare(TransactionRecord first, TransactionRecord second) {
        return byValue.compare(second, first);
    }
}
