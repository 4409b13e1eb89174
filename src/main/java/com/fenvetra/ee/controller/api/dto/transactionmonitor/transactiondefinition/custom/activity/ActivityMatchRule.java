/*
 * Describes how a custom activity's objects are matched: a type name compared by a match type, and
 * a gatherer config that reads a value from a method call. The class has only getters, so these
 * fields stay null here.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;

/** A rule that matches the objects of a custom activity. */
public class ActivityMatchRule {
    private MethodInvocationDataGathererConfig gathererConfig;
    private POJOMatchType matchType;
    private String typeName;

    public MethodInvocationDataGathererConfig getGathererConfig() {
        return gathererConfig;
    }

    public POJOMatchType getMatchType() {
        return matchType;
    }

    public String getTypeName() {
        return typeName;
    }
}
