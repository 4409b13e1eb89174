package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * Engine settings and the site table, as the instrumentation service and the exit-point managers read them.
 */
public interface BciEngineContext {

    /** The instrumented methods by the site id that their interceptors receive. */
    InstrumentationSite getInstrumentationSite();

    /** Whether retransformation requests are queued and run off the caller's thread. */
    boolean isAsyncRetransformEnabled();
}
