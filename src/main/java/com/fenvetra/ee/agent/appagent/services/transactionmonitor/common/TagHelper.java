package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;

/**
 * The tag rules of a custom activity: they apply to the transaction that runs on the thread when the
 * activity's method begins.
 */
public class TagHelper {

    private TagHelper() {
    }

    /**
     * Tells whether the rules tag the running transaction at this point: at the method's begin, while a
     * transaction runs, when the rule set has tag rules.
     */
    public static boolean applyTags(boolean onBegin, InstrumentationRuleSet ruleSet,
            MethodInvocationDataGathererConfig[] tagRules, TransactionMonitor transactionMonitor) {
        return onBegin && tagRules != null && tagRules.length > 0
                && transactionMonitor.getCurrentTransaction() != null;
    }
}
