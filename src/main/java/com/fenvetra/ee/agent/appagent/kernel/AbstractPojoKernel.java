package com.fenvetra.ee.agent.appagent.kernel;

/**
 * The kernel delegate of plain Java applications and of the programs that host other agents.
 */
public abstract class AbstractPojoKernel extends KernelDelegate {
}
