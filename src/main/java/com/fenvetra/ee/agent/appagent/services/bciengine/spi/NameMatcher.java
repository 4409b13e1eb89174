package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;

/**
 * The condition on a method name that a rule's pattern states, '*' standing for any characters.
 */
public class NameMatcher extends StringMatch {

    public NameMatcher(String pattern) {
        super(StringMatchType.WILDCARD_MATCH, pattern);
    }
}
