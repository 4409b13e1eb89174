package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http;

/**
 * A range of HTTP status codes that marks a request as an error, from the controller's error
 * configuration; a disabled range marks the codes it covers as no error. Without a configured
 * range the default one applies: from the default code (400 unless set) to the last status
 * code, 599.
 */
public class HttpErrorCode {

    private static final int LAST_STATUS_CODE = 599;
    private static volatile int defaultCode = 400;

    private final String name;
    private final int lowerBound;
    private final int upperBound;
    private final boolean disabled;

    public HttpErrorCode(String name, int lowerBound, int upperBound, boolean disabled) {
        this.name = name;
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
        this.disabled = disabled;
    }

    public String getName() {
        return name;
    }

    public static int getDefaultCode() {
        return defaultCode;
    }

    public static void setDefaultCode(int code) {
        defaultCode = code;
    }

    /**
     * Whether the default range covers any status code (a default code past the last status
     * code turns it off).
     */
    public static boolean isDefaultEnabled() {
        return defaultCode <= LAST_STATUS_CODE;
    }

    public static HttpErrorCode getDefault() {
        int code = defaultCode;
        return new HttpErrorCode(String.valueOf(code), code, LAST_STATUS_CODE, !isDefaultEnabled());
    }

    /**
     * The default range's error for the given status code, or null when the code is no error
     * by default.
     */
    public static HttpErrorCode forStatusCode(int statusCode) {
        HttpErrorCode code = getDefault();
        return code.isEnabled() && code.matches(statusCode)
                ? new HttpErrorCode(String.valueOf(statusCode), statusCode, statusCode, false) : null;
    }

    public boolean matches(int statusCode) {
        return statusCode >= lowerBound && statusCode <= upperBound;
    }

    public boolean isIgnored() {
        return disabled;
    }

    public boolean isEnabled() {
        return !disabled;
    }

    /**
     * Whether the bodies of the error responses of this range are kept (when the agent keeps
     * response bodies at all): those of enabled ranges are.
     */
    public boolean capturesResponseBody() {
        return !disabled;
    }

    public int getLowerBound() {
        return lowerBound;
    }

    public int getUpperBound() {
        return upperBound;
    }

    @Override
    public String toString() {
        return name + "[" + lowerBound + "-" + upperBound + (disabled ? ", disabled]" : "]");
    }
}
