package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * An object carried by a binding, as its interceptor object or a data gatherer, that hears of each
 * method instrumented for the binding, with the site id its interceptors will receive.
 */
public interface SnapshotHook {

    void recordEvent(InterceptorBinding binding, String className, MethodDescriptor method, int siteId);
}
