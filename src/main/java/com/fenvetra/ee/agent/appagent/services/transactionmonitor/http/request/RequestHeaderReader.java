package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

import java.util.Enumeration;

/**
 * Reads a header of a request object of any container, as the request data reads its own.
 */
public class RequestHeaderReader {
    private static final RequestHeaderReader INSTANCE = new RequestHeaderReader();

    public static RequestHeaderReader getInstance() {
        return INSTANCE;
    }

    /** The first value of the header, or null when the request has none. */
    public String getHeader(Object request, String name) {
        Enumeration<String> values = TransactionRequestReflector.getInstance().getEnumerationProperty(request, name);
        return values != null && values.hasMoreElements() ? values.nextElement() : null;
    }
}
