package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

/**
 * Receives the failures of the interceptors that the boot-side dispatcher calls: the class of the
 * instrumented method and its site id.
 */
public interface IInterceptorFailureDispatcher {

    void dispatch(String sourceClass, String className, int methodId);
}
