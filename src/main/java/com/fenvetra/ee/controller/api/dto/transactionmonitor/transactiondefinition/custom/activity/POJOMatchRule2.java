package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;

/** TODO */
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
