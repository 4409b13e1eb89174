package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http;

/**
 * An error redirect page from the controller's error configuration: a request redirected to a
 * page matching it ended in an error.
 */
public class ErrorRule {

    private final String name;
    private final String match;

    public ErrorRule(String name, String match) {
        this.name = name;
        this.match = match;
    }

    @Override
    public String toString() {
        return name + "=" + match;
    }
}
