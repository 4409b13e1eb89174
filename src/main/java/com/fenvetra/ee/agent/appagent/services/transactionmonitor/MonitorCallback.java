/*
 * Copies named values from a matching call into the properties of the transaction running on this
 * thread: the call is first checked against the config's definition, then each method gatherer
 * puts one string under its name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.DataGatherFilter;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJODataGathererConfig;

/**
 * Gathers the values that a POJO data-gatherer definition names from a call that matches it, into the
 * properties of the transaction the thread runs.
 */
public class MonitorCallback {

    void gatherData(POJODataGathererConfig config, Object invoked, String className, String methodName,
                           Object[] paramValues, Throwable thrown, Object returnValue) {
        TransactionContext4 transaction = TransactionMonitorAgentService.getTransactionMonitor().getInvocationContext();
        // With no transaction on the thread, or a call that fails the definition's match, nothing
        // is read from the call at all.
        if (transaction == null || !DataGatherFilter.matchesDefinition(config.getDefinition(), invoked, className,
                methodName, paramValues, thrown, returnValue)) {
            return;
        }
        for (MethodInvocationDataGathererConfig gatherer : config.getMethodDataGathererConfigs()) {
            // Gatherers run in list order, so a later gatherer with the same name as an earlier
            // one, or as an existing property, replaces that value.
            transaction.getTransactionProperties().put(gatherer.getName(), DataGatherFilter.gatherString(invoked,
                    className, methodName, paramValues, returnValue, gatherer));
        }
    }
}
