package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

/**
 * The loader asked for the probe class when the request's class was loaded by the boot loader:
 * it delegates to the application class loader.
 */
class FallbackClassLoader extends ClassLoader {

    FallbackClassLoader() {
        super(ClassLoader.getSystemClassLoader());
    }
}
