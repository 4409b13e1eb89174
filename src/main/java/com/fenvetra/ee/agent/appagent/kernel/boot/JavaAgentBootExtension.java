package com.fenvetra.ee.agent.appagent.kernel.boot;

import com.fenvetra.ee.agent.appagent.AgentEntryPoint;

/**
 * The start of the agent given with -javaagent: its premain runs on the JVM's main thread before the
 * application's main method.
 */
public final class JavaAgentBootExtension implements AgentBootExtension {

    private static final JavaAgentBootExtension INSTANCE = new JavaAgentBootExtension();

    private JavaAgentBootExtension() {
    }

    public static AgentBootExtension getInstance() {
        return INSTANCE;
    }

    public boolean isInPreMain() {
        return AgentEntryPoint.isRunningAtJVMInit() && Thread.currentThread() == AgentEntryPoint.getMainThread();
    }
}
