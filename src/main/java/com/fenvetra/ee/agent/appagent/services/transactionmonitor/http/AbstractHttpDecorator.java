package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationHeaderBuilder;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.net.URI;

/**
 * An HTTP client interceptor that adds the correlation header to the request object found among
 * the intercepted method's arguments, through the client's own header setter.
 */
public abstract class AbstractHttpDecorator extends AbstractHttpInterceptor {
    private final ReflectiveInvoker headerSetter;
    private final CorrelationHeaderBuilder headerBuilder;

    protected AbstractHttpDecorator(ReflectiveInvoker headerSetter, CorrelationHeaderBuilder headerBuilder) {
        this.headerSetter = headerSetter;
        this.headerBuilder = headerBuilder;
    }

    protected abstract Logger getLogger();

    /** The request object, among the intercepted method's arguments, that carries the header. */
    protected abstract Object extractResult(Object[] callParams);

    @Override
    protected void captureEntry(Object invokedObject, String invokedClassName, String invokedMethodName,
                                Object[] params, Throwable throwable, Object o, TransactionContext4 parent,
                                int invocationId) {
        String header = headerBuilder.build(parent);
        if (getLogger().isDebugEnabled()) {
            getLogger().debug(header);
        }
        headerSetter.invoke(extractResult(params), header);
    }

    /** The identity of a call to the target host (an HttpHost, or a route that names one) for the request. */
    protected HttpIdentity createIdentity(Object hostOrRoute, Object request) {
        Object host = ReflectionUtil.hasMethod(hostOrRoute.getClass(), "getTargetHost")
                ? ReflectionUtil.invokeMethod(hostOrRoute, "getTargetHost") : hostOrRoute;
        String scheme = (String) ReflectionUtil.invokeMethod(host, "getSchemeName");
        int port = (Integer) ReflectionUtil.invokeMethod(host, "getPort");
        if (port <= 0) {
            port = "https".equalsIgnoreCase(scheme) ? 443 : 80;
        }
        URI uri = requestUri(request);
        return new HttpIdentity(scheme, (String) ReflectionUtil.invokeMethod(host, "getHostName"), port,
                uri == null ? null : uri.getPath(), uri == null ? null : uri.getQuery());
    }

    /** The path that the request asks for. */
    protected Object getRequestTarget(Object request) {
        URI uri = requestUri(request);
        return uri == null ? null : uri.getPath();
    }

    /** The identity of a request that carries its absolute URI. */
    protected HttpIdentity createIdentityFromRequest(Object request) {
        URI uri = requestUri(request);
        return uri == null ? null : HttpEndpointFactory.fromUri(uri);
    }

    private static URI requestUri(Object request) {
        if (request == null) {
            return null;
        }
        try {
            Object line = ReflectionUtil.invokeMethod(request, "getRequestLine");
            return URI.create(String.valueOf(ReflectionUtil.invokeMethod(line, "getUri")));
        } catch (RuntimeException e) {
            return null;
        }
    }
}
