package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

/**
 * Raised when a value cannot be written into a correlation header; the header then goes out disabled.
 */
public class WebServiceFastInterceptor extends RuntimeException {

    private final String value;
    private final String reason;

    public WebServiceFastInterceptor(String value, String reason) {
        super(reason);
        this.value = value;
        this.reason = reason;
    }

    /** The value that could not be written. */
    public String getValue() {
        return value;
    }

    public String getReason() {
        return reason;
    }
}
