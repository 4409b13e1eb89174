package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

/**
 * A collection of the app-server rules that failed as a whole; logged now and then, not each time.
 */
public class CollectionException extends Exception {

    public CollectionException(String message) {
        super(message);
    }
}
