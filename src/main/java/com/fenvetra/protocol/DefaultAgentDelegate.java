/*
 * Turns one match-rule element into a POJOMatchRule. The attributes set the enabled state and the
 * class match type, then a single pass over the direct children fills the class match and collects
 * the method matches, both read through StringMatchFactory.
 */
package com.fenvetra.protocol;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchTypeParser;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a class/method rule: {@code <match-rule enabled="true" match-type="MATCHES_CLASS">}, a
 * {@code <class-name>} and one or more {@code <method-name>} children written as string matches.
 */
public class DefaultAgentDelegate implements AgentDelegate2 {

    public String getRuleElementName() {
        return "match-rule";
    }

    public IMatchPointRule parseRule(Element ruleElement) {
        POJOMatchRule rule = new POJOMatchRule();
        // Only the exact text "false" disables the rule; a missing attribute or any other value
        // leaves it enabled.
        rule.setEnabled(!"false".equals(ruleElement.getAttribute("enabled")));
        String type = ruleElement.getAttribute("match-type");
        // A missing match-type defaults to MATCHES_CLASS without going through the parser.
        rule.setMatchClassType(type.isEmpty() ? POJOMatchType.MATCHES_CLASS : POJOMatchTypeParser.parse(type));
        List<StringMatch> methods = new ArrayList<StringMatch>();
        for (Node child = ruleElement.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                // Each class-name child is set in turn, and child elements with any other name are
                // ignored.
                if ("class-name".equals(child.getNodeName())) {
                    rule.setClassMatch(StringMatchFactory.fromElement((Element) child));
                } else if ("method-name".equals(child.getNodeName())) {
                    methods.add(StringMatchFactory.fromElement((Element) child));
                }
            }
        }
        // Method matches keep document order; with no method-name children the rule gets an empty
        // array, not null.
        rule.setMethodMatch(methods.toArray(new StringMatch[0]));
        return rule;
    }
}
