package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

/**
 * The depth of the calling thread's stack.
 */
final class CallDepth {

    private CallDepth() {
    }

    static int current() {
        return Thread.currentThread().getStackTrace().length;
    }
}
