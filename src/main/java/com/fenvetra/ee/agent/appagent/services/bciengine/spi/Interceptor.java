package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * An interceptor, or the object that a binding carries for its interceptor (an information-point
 * probe, a data gatherer), which the interceptor finds through the bindings at its site.
 */
public interface Interceptor {
}
