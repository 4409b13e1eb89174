package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.appagent.kernel.KernelDelegate;

/**
 * Holds the kernel delegate chosen for the kind of application the agent runs in.
 */
public abstract class KernelDelegateHolder {
    protected static KernelDelegate delegate;
}
