/*
 * Detects POCO transactions by reusing the POJO detector's logic unchanged, overriding only the
 * entry point type and transaction type it reports.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.PojoTransactionDetector;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

public class PocoTransactionDetector extends PojoTransactionDetector {

    public PocoTransactionDetector(TransactionMonitor transactionServices)
    {
        super(transactionServices);
    }

    /**
     * Both overrides return the same POCO kind, keeping entry point and transaction type
     * consistent.
     */
    @Override
    protected TransactionEntryPointType getEntryPointType () {
        return TransactionEntryPointType.POCO;
    }

    @Override
    protected BusinessTransactionType getTransactionType() {
         return BusinessTransactionType.POCO;
    }
}
