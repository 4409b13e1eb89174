package com.fenvetra.ee.agent.commonservices;

import java.util.List;

/**
 * Runs the transient sessions that the controller hands to the agent, each through the handler of its type.
 */
public interface TransientSessionProcessor {
    void process(List sessions);
}
