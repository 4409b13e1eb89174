package com.fenvetra.ee.agent.util.reflect;

/**
 * A registry of application classes found by the instrumentation; it can be emptied when the
 * configuration changes.
 */
public interface ClassRegistryListener {

    void clear();
}
