package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchRule;

/**
 * The POJO match rule of the deprecated Play-Java entry point, named by the split that its
 * caller sets.
 */
public class PlayFrameworkMatchRule extends POJOMatchRule {

    public static PlayFrameworkMatchRule getJavaPlayMatchRule() {
        PlayFrameworkMatchRule rule = new PlayFrameworkMatchRule();
        rule.setEnabled(true);
        rule.setClassMatch(ServletMatchers.classMatch);
        return rule;
    }
}
