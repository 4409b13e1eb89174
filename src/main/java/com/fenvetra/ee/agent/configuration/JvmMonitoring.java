package com.fenvetra.ee.agent.configuration;

/**
 * A monitor of the JVM that also watches the agent's own threads.
 */
public interface JvmMonitoring {

    void addThread(Thread thread);

    void clearThreads();
}
