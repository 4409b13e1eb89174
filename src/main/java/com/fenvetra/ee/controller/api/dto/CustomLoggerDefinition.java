/*
 * Pairs a logging method with the index of the parameter that carries the exception; both are
 * read-only, and the index is 0 unless filled.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;

/** A custom logger whose calls report errors. */
public class CustomLoggerDefinition {
    private POJOMethodDefinition definition;
    private int methodParamExceptionIndex;

    public POJOMethodDefinition getDefinition() {
        return definition;
    }

    public int getMethodParamExceptionIndex() {
        return methodParamExceptionIndex;
    }
}
