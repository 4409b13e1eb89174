package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

/**
 * A custom receiver rule: the method that receives a correlated call and the parameter that
 * carries its correlation value.
 */
public class ReceiverRule {

    /**
     * How the rule's class name matches the receiving class.
     */
    public enum MatchType {
        CLASS, ANNOTATION, INTERFACE, SUPERCLASS, POJO
    }

    private final MatchType matchType;
    private final String className;
    private final String methodName;
    private final String paramIndex;

    public ReceiverRule(MatchType matchType, String className, String methodName, String paramIndex) {
        this.matchType = matchType;
        this.className = className;
        this.methodName = methodName;
        this.paramIndex = paramIndex;
    }

    public MatchType getMatchType() {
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
}
