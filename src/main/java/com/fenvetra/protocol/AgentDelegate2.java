package com.fenvetra.protocol;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import org.w3c.dom.Element;

/** Reads the match-point rules of one entry-point type from agent XML. */
public interface AgentDelegate2 {
    String getRuleElementName();

    IMatchPointRule parseRule(Element ruleElement);
}
