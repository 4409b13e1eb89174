package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * Hears of the loading classes that the site of its key selects, and of each of their methods.
 */
public interface CallListener {

    void reportEvent(ClassEvent event, CallKey key);

    void handleEvent(ClassEvent event, CallInfo callInfo, MethodDescriptor method, CallKey key);
}
