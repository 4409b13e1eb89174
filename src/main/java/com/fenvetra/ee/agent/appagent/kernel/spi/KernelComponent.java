package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * A part of the agent that the kernel holds and hands out by name or type.
 */
public interface KernelComponent {
}
