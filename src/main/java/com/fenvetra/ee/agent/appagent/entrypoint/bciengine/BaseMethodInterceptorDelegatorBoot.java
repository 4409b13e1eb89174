package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

/**
 * The agent-wide switch that instrumented code checks before it calls any interceptor.
 */
public class BaseMethodInterceptorDelegatorBoot {
    private static volatile boolean agentDisabled;

    public static void setAgentDisabled(boolean disabled) {
        agentDisabled = disabled;
    }

    public static boolean isAgentDisabled() {
        return agentDisabled;
    }
}
