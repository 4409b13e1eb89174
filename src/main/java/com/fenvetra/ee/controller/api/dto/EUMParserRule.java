/*
 * Describes how a header is read in an instrumented method: a header prefix, a class and method to
 * invoke, a write method with its parameters, and a parameter position. Every field is read-only.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;

/** An end-user-monitoring rule that reads a header from a method's arguments. */
public class EUMParserRule {
    private String headerPrefix;
    private String invokeClassName;
    private String invokeMethodName;
    private POJOMethodDefinition methodDefinition;
    /**
     * A single int, so it can hold only one position, and it is 0 unless filled.
     */
    private int paramIndexes;
    private String writeMethodName;
    private String writeMethodParams;

    public String getHeaderPrefix() {
        return headerPrefix;
    }

    public String getInvokeClassName() {
        return invokeClassName;
    }

    public String getInvokeMethodName() {
        return invokeMethodName;
    }

    public POJOMethodDefinition getMethodDefinition() {
        return methodDefinition;
    }

    public int getParamIndexes() {
        return paramIndexes;
    }

    public String getWriteMethodName() {
        return writeMethodName;
    }

    public String getWriteMethodParams() {
        return writeMethodParams;
    }
}
