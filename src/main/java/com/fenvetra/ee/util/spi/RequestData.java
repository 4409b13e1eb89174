package com.fenvetra.ee.util.spi;

/**
 * A controller request as built for sending: the request itself, or the reason it could not be
 * built (an error that is logged unless it is silent).
 */
public class RequestData {

    private final Object request;
    private final String errorMessage;
    private final boolean silent;

    /** A request ready to send. */
    public RequestData(Object request) {
        this(request, null, false);
    }

    /** A request that could not be built. */
    public RequestData(Object request, String errorMessage, boolean silent) {
        this.request = request;
        this.errorMessage = errorMessage;
        this.silent = silent;
    }

    public Object getRequest() {
        return request;
    }

    public boolean hasError() {
        return errorMessage != null;
    }

    public boolean isSilent() {
        return silent;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
