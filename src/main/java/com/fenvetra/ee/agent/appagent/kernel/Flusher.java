package com.fenvetra.ee.agent.appagent.kernel;

/**
 * Something that an exit-call manager tells to flush what it buffered, once new exit calls are registered.
 */
public interface Flusher {
    void flush();
}
