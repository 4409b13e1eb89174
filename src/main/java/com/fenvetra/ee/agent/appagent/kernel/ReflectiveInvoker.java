package com.fenvetra.ee.agent.appagent.kernel;

/**
 * The handle that a host starting the agent in its own process (the proxy's node) gives
 * JavaAgent.initialize. Its callers only create it, and nothing in the kernel start reads it.
 */
public final class ReflectiveInvoker {
}
