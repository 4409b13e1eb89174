package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

/** TODO */
public class ExcludeRule {
    private IMatchPointRule matchPointRule;
    private int name;

    public IMatchPointRule getMatchPointRule() {
        return matchPointRule;
    }

    public int getName() {
        return name;
    }
}
