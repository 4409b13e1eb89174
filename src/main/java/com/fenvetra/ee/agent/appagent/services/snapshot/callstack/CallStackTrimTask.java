package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.util.javaspecific.CleanupHook;

/**
 * Empties a tracker's buffer at a long interval, so that nothing stays in it for good.
 */
public class CallStackTrimTask implements CleanupHook {

    private final CallStackBuffer buffer;

    public CallStackTrimTask(CallStackBuffer buffer) {
        this.buffer = buffer;
    }

    @Override
    public void run() {
        buffer.clear();
    }
}
