package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

/**
 * How many stack frames the root cause of a recorded exception keeps, from the controller's error
 * configuration; until it names a positive number, as many as the other exceptions of the chain.
 */
public final class RootCauseConfig {

    private static volatile int maxFramesInRootCause;

    private RootCauseConfig() {
    }

    public static void setMaxFramesInRootCause(int maxFrames) {
        maxFramesInRootCause = maxFrames;
    }

    /** The frames that a root cause keeps when the other exceptions keep maxFrames. */
    public static int framesFor(int maxFrames) {
        int frames = maxFramesInRootCause;
        return frames > 0 ? frames : maxFrames;
    }
}
