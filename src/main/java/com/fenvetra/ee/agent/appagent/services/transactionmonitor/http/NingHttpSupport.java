package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.net.URI;

/**
 * Reads the target of an async HTTP client's request and adds the correlation header to it,
 * through the same header setter as the Apache client decorators.
 */
class NingHttpSupport {

    static HttpIdentity createIdentity(Logger log, Object request) {
        try {
            return HttpEndpointFactory.fromUri(URI.create(String.valueOf(ReflectionUtil.invokeMethod(request, "getUrl"))));
        } catch (RuntimeException e) {
            log.debug(request, e);
            return null;
        }
    }

    static void addCorrelationHeader(Logger log, Object request, String correlationHeader) {
        new ReflectionCallLogger(log).invoke(request, correlationHeader);
    }
}
