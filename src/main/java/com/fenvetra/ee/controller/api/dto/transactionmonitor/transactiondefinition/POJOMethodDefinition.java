/*
 * Identifies a method to instrument by class name, method name, parameter types and a match type,
 * and attaches conditions on the call's data. The fields are set one by one through setters and
 * start null or false.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;

/** A method to instrument: its class, name, parameter types and conditions. */
public class POJOMethodDefinition {
    private String className;
    private MethodInvocationDataMatchCondition[] matchConditions;
    private POJOMatchType matchType;
    private String methodName;
    /**
     * Null and an empty array are distinct states here; this class does not interpret either and
     * only stores the reference it is given.
     */
    private String[] methodParameterTypes;
    /**
     * It has a getter but no setter, so within this class it stays false.
     */
    private boolean matchNoArgsOnly;

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public MethodInvocationDataMatchCondition[] getMatchConditions() {
        return matchConditions;
    }

    public void setMatchConditions(MethodInvocationDataMatchCondition[] matchConditions) {
        this.matchConditions = matchConditions;
    }

    public POJOMatchType getMatchType() {
        return matchType;
    }

    public String getMethodName() {
        return methodName;
    }

    public String[] getMethodParameterTypes() {
        return methodParameterTypes;
    }

    public void setMethodParameterTypes(String[] methodParameterTypes) {
        this.methodParameterTypes = methodParameterTypes;
    }

    public boolean isMatchNoArgsOnly() {
        return matchNoArgsOnly;
    }

    public void setMatchType(POJOMatchType matchType) {
        this.matchType = matchType;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }
}
