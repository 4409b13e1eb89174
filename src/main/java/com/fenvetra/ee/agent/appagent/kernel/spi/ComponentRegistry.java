package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * Finds the kernel's components by name or by type.
 */
public interface ComponentRegistry {
    KernelComponent getComponent(String name);

    KernelComponent getComponentByType(Class serviceType);
}
