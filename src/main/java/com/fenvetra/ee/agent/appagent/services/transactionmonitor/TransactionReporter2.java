package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.ExitCallDetails;

import java.util.Map;

/**
 * Collects the details of the web-service call that started a transaction into its snapshot: the
 * call's identifier under its type.
 */
public class TransactionReporter2 {

    private final ExitCallDetails details;

    public TransactionReporter2(ExitCallDetails details) {
        this.details = details;
    }

    public void collect(Map<String, String> data) {
        if (details.getType() != null) {
            data.put(details.getType(), details.getIdentifier());
        }
    }
}
