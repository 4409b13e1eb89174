package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationHeaderBuilder;
import com.fenvetra.util.org.apache.log4j.Logger;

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
}
