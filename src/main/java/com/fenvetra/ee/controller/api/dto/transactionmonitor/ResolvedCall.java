package com.fenvetra.ee.controller.api.dto.transactionmonitor;

/** TODO */
public class ResolvedCall {
    private String callType;

    public String getCallType() {
        return callType;
    }
}
