package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * The reporter that sends the kernel's metrics to the controller, as the kernel hands it on.
 */
public interface MetricReporterHook {
}
