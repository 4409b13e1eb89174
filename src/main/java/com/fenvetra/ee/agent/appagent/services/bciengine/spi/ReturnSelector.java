package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * Selects methods by their return type.
 */
public abstract class ReturnSelector extends BaseInterceptor {
}
