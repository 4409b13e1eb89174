package com.fenvetra.ee.agent.commonservices;

/**
 * Where a transient session handler's results go; handed to the handler with each batch of events.
 */
public interface EventSink {
}
