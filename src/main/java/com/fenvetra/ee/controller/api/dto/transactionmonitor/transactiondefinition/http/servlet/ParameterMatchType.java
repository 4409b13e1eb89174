package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet;

/** How an HTTP parameter condition is checked. */
public enum ParameterMatchType {
    CHECK_FOR_EXISTENCE, CHECK_FOR_NON_EXISTENCE, COMPARE_VALUE
}
