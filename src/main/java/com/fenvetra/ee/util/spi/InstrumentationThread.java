package com.fenvetra.ee.util.spi;

/**
 * A thread of the agent itself (its scheduler and background tasks): a daemon, and one whose own
 * work the instrumentation leaves out.
 */
public class InstrumentationThread extends Thread {

    public InstrumentationThread(Runnable task, String name) {
        super(task, name);
        setDaemon(true);
    }
}
