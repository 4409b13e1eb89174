package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;

/** A class of a custom activity, matched by name or type. */
public class POJOMatchRule2 {
    private String className;
    private POJOMatchType matchType;

    public String getClassName() {
        return className;
    }

    public POJOMatchType getMatchType() {
        return matchType;
    }
}
