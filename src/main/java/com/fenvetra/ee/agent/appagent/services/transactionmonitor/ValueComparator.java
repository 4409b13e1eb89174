/*
 * Orders TransactionRecord objects in ascending order of getValue, comparing directly rather than
 * subtracting, so extreme values cannot overflow.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import java.util.Comparator;

public class ValueComparator
implements Comparator<TransactionRecord> {
    @Override
    public int compare(TransactionRecord first, TransactionRecord second) {
        int n = first.getValue();
        int n2 = second.getValue();
        return n < n2 ? -1 : (n == n2 ? 0 : 1);
    }
}
