package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;

/**
 * The conditions of the deprecated Play servlet rule ({@link ServletRuleSet}) on the servlet class,
 * its method name and its method signature. No line shows the names they stand for, so each is the
 * empty name, as is the hidden class name that the rule pairs them with.
 */
final class ServletMatchers {

    static final StringMatch classMatch = new StringMatch(StringMatchType.EQUALS, "");
    static final StringMatch methodNameMatch = new StringMatch(StringMatchType.EQUALS, "");
    static final StringMatch methodMatch = new StringMatch(StringMatchType.EQUALS, "");

    private ServletMatchers() {
    }
}
