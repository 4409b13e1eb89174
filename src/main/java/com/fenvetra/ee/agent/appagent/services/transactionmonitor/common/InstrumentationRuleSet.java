package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.Interceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.CustomActivityMatchers;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.CustomActivityNamingRule;

import java.util.ArrayList;
import java.util.List;

/**
 * The rules that a custom-activity binding carries for its interceptor (found through the binding at
 * the interceptor's site): the conditions an invocation must meet, how the activity's payload and
 * names are gathered from it, how the payload is called, and when the interceptor acts. A rule set
 * with no conditions accepts every invocation.
 */
public class InstrumentationRuleSet implements Interceptor {

    private CustomActivityMatchers activityRules;
    private CustomActivityMatchers matchers;
    private CustomActivityMatchers exitConditions;
    private MethodInvocationDataGathererConfig payloadPointerConfig;
    private MethodInvocationDataGathererConfig collectionGatherer;
    private MethodInvocationDataGathererConfig elementGatherer;
    private MethodInvocationDataGathererConfig[] nameGathererConfigs;
    private MethodInvocationDataGathererConfig[] tagRules;
    private CustomActivityNamingRule[] namingRules;
    private InstrumentationRuleSet guard;
    private final List<String> validatorConfigs = new ArrayList<String>();
    private String ruleName;
    private String matchType;
    private String matchString;
    private String methodName;
    private Class[] paramTypes;
    private String defaultValue;
    private boolean pojo;
    private boolean useExistingChain;
    private boolean appendIdentifier;
    private boolean namedExitCall;
    private boolean onMethodEnd;
    private boolean nameFromElement;
    private boolean evaluatedOnExit;
    private boolean correlationEnabled;
    private boolean disabled;

    /** The conditions an invocation must meet before the interceptor acts. */
    public CustomActivityMatchers getActivityRules() {
        return activityRules;
    }

    public CustomActivityMatchers getEntryConditions() {
        return getActivityRules();
    }

    /** The conditions the gathered payload must meet before it is called. */
    public CustomActivityMatchers getMatchers() {
        return matchers;
    }

    public CustomActivityMatchers getCustomMatchers() {
        return getMatchers();
    }

    public void setMatchCondition(CustomActivityMatchers matchers) {
        this.matchers = matchers;
    }

    /** The conditions an invocation must meet at its end, with its return value or throwable. */
    public CustomActivityMatchers getExitConditions() {
        return exitConditions;
    }

    /** Where the activity's payload is read from the invocation. */
    public MethodInvocationDataGathererConfig getDataGathererConfig() {
        return payloadPointerConfig;
    }

    public void setPayloadPointerConfig(MethodInvocationDataGathererConfig payloadPointerConfig) {
        this.payloadPointerConfig = payloadPointerConfig;
    }

    public MethodInvocationDataGathererConfig getCollectionGatherer() {
        return collectionGatherer;
    }

    public MethodInvocationDataGathererConfig getElementGatherer() {
        return elementGatherer;
    }

    public MethodInvocationDataGathererConfig[] getNameGathererConfigs() {
        return nameGathererConfigs;
    }

    public MethodInvocationDataGathererConfig[] getTagRules() {
        return tagRules;
    }

    public CustomActivityNamingRule[] getNamingRules() {
        return namingRules;
    }

    public CustomActivityNamingRule[] getNameRules() {
        return getNamingRules();
    }

    public void setNamingRules(CustomActivityNamingRule[] namingRules) {
        this.namingRules = namingRules;
    }

    /** The rule set whose payload must be true before a call graph is captured. */
    public InstrumentationRuleSet getGuard() {
        return guard;
    }

    public void addValidatorConfig(String validatorConfig) {
        if (validatorConfig != null) {
            validatorConfigs.add(validatorConfig);
        }
    }

    public String getRuleName() {
        return ruleName;
    }

    /** How the payload is called: a property read or a method call, and the name of either. */
    public String getMatchType() {
        return matchType;
    }

    public String getMatchString() {
        return matchString;
    }

    public String getMethodName() {
        return methodName;
    }

    public Class[] getParamTypes() {
        return paramTypes;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public boolean isPojo() {
        return pojo;
    }

    public boolean isUseExistingChain() {
        return useExistingChain;
    }

    public boolean isAppendIdentifier() {
        return appendIdentifier;
    }

    public boolean isNamedExitCall() {
        return namedExitCall;
    }

    /** Whether the interceptor acts when the method ends rather than when it begins. */
    public boolean isOnMethodEnd() {
        return onMethodEnd;
    }

    public boolean runsOnMethodEnd() {
        return isOnMethodEnd();
    }

    public boolean isNameFromElement() {
        return nameFromElement;
    }

    public boolean isEvaluatedOnExit() {
        return evaluatedOnExit;
    }

    public void setCorrelationEnabled(boolean correlationEnabled) {
        this.correlationEnabled = correlationEnabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public void setEnabled(boolean enabled) {
        setDisabled(!enabled);
    }
}
