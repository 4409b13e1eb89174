package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.controller.api.constants.CallType;

/** A frame of a call graph resolved to a class, a method and the kind of call it is. */
public class ResolvedCall {
    private String className;
    private String label;
    private String methodName;
    private CallType callType;

    void set(String className, String label, String methodName, CallType callType) {
        this.className = className;
        this.label = label;
        this.methodName = methodName;
        this.callType = callType;
    }

    public CallType getCallType() {
        return callType;
    }

    @Override
    public String toString() {
        return className + label + methodName;
    }
}
