package com.fenvetra.ee.agent.appagent.services.bciengine;

/**
 * A rule of the engine that cannot be applied.
 */
public class RuleException extends RuntimeException {

    public RuleException(String message) {
        super(message);
    }
}
