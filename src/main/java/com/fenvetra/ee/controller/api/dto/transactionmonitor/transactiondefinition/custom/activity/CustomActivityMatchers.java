/*
 * Pairs two method-data gatherer configs for custom activities: one for finding and filtering
 * calls, the other for selecting parameters to pass on. Both have only getters.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;

/** The gatherers that select and filter custom-activity calls. */
public class CustomActivityMatchers {
    private MethodInvocationDataGathererConfig callsAndFiltersConfig;
    private MethodInvocationDataGathererConfig paramsToPassConfig;

    public MethodInvocationDataGathererConfig getCallsAndFiltersConfig() {
        return callsAndFiltersConfig;
    }

    public MethodInvocationDataGathererConfig getParamsToPassConfig() {
        return paramsToPassConfig;
    }
}
