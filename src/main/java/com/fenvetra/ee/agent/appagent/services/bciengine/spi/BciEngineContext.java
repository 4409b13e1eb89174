package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * Engine settings read by the instrumentation service.
 */
public interface BciEngineContext {

    /** Whether retransformation requests are queued and run off the caller's thread. */
    boolean isAsyncRetransformEnabled();
}
