/*
 * Holds the include and exclude conditions for naming custom activities, as arrays of string
 * matches for names and for packages, plus a gatherer config that points at the payload. Only the
 * payload config has a setter. The four arrays have getters alone and return the stored reference.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/** How custom activities are named: packages and names to include or exclude. */
public class CustomActivityNamingRule {
    /**
     * Each array is returned as stored, so callers can receive either null or an empty array and
     * must handle both.
     */
    private StringMatch[] excludeNames;
    private StringMatch[] excludePackagesConfig;
    private StringMatch[] includeNames;
    private StringMatch[] includePackagesConfig;
    private MethodInvocationDataGathererConfig payloadPointerConfig;

    public StringMatch[] getExcludeNames() {
        return excludeNames;
    }

    public StringMatch[] getExcludePackagesConfig() {
        return excludePackagesConfig;
    }

    public StringMatch[] getIncludeNames() {
        return includeNames;
    }

    public StringMatch[] getIncludePackagesConfig() {
        return includePackagesConfig;
    }

    public MethodInvocationDataGathererConfig getPayloadPointerConfig() {
        return payloadPointerConfig;
    }

    public void setPayloadPointerConfig(MethodInvocationDataGathererConfig payloadPointerConfig) {
        this.payloadPointerConfig = payloadPointerConfig;
    }
}
