package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

/**
 * Holds, for the current thread, the correlation id that an incoming remote call carried,
 * until the entry point that it continues reads it and the transaction ends.
 */
public class CorrelationContextHolder {
    private static final CorrelationContextHolder INSTANCE = new CorrelationContextHolder();

    private final ThreadLocal<String> correlationId = new ThreadLocal<String>();

    public static CorrelationContextHolder getInstance() {
        return INSTANCE;
    }

    public void setCorrelationId(String id) {
        correlationId.set(id);
    }

    public void setCorrelationString(String id) {
        setCorrelationId(id);
    }

    public void addCorrelationContext(String id) {
        setCorrelationId(id);
    }

    public String getCorrelationId() {
        return correlationId.get();
    }

    public String getContext() {
        return getCorrelationId();
    }

    public String getCurrent() {
        return getCorrelationId();
    }

    public void clear() {
        correlationId.remove();
    }
}
