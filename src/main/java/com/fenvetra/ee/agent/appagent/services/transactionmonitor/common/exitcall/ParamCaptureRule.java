/*
 * Holds one custom exit-call rule as immutable data: how the class is matched, the class and
 * method names, the captured parameter, the exit identifier and whether the call is asynchronous;
 * the constructor sets each field once and checks nothing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;

/**
 * A custom exit-call rule: the method it matches, the parameter whose value is captured and the exit identifier.
 */
public class ParamCaptureRule {
    private final POJOMatchType matchType;
    private final String className;
    private final String methodName;
    /**
     * The parameter position is kept as text; parsing it, and handling a bad value, falls to the
     * code that reads the rule.
     */
    private final String paramIndex;
    private final String identifier;
    private final boolean async;

    public ParamCaptureRule(POJOMatchType matchType, String className, String methodName, String paramIndex,
                            String identifier, boolean async) {
        this.matchType = matchType;
        this.className = className;
        this.methodName = methodName;
        this.paramIndex = paramIndex;
        this.identifier = identifier;
        this.async = async;
    }

    public POJOMatchType getMatchType() {
        return matchType;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getParamIndex() {
        return paramIndex;
    }

    public String getIdentifier() {
        return identifier;
    }

    public boolean isAsync() {
        return async;
    }
}
