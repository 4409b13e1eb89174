package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * An error redirect page from the controller's error configuration: a request redirected to a
 * page matching it ended in an error.
 */
public class ErrorRule {

    private final String name;
    private final StringMatch match;

    public ErrorRule(String name, StringMatch match) {
        this.name = name;
        this.match = match;
    }

    @Override
    public String toString() {
        return name + "=" + match;
    }
}
