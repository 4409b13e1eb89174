package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * The running agent kernel as its services see it.
 */
public interface IKernel {
    String getInstallDir();

    IConfigManager getConfigManager();
}
