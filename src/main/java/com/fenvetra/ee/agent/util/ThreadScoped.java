package com.fenvetra.ee.agent.util;

/**
 * State that the agent keeps for each thread, and that can be dropped for one thread.
 */
public interface ThreadScoped {

    void removeFor(Thread thread);
}
