package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

/**
 * A request data segment that EUM collects: its name (the bucket), the collected segment, its
 * value, its length limit and whether it is reported.
 */
public class RequestResult {

    private final String name;
    private final String segment;
    private String value;
    private int limit;
    private boolean enabled;

    public RequestResult(String name, String segment) {
        this.name = name;
        this.segment = segment;
    }

    public String getName() {
        return name;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
