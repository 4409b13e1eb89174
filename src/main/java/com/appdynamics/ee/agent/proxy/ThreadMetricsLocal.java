package com.appdynamics.ee.agent.proxy;

/**
 * Gives each thread its own health counters and enrolls them for the health report.
 */
class ThreadMetricsLocal extends ThreadLocal<ThreadMetrics>
{
    @Override
    @SuppressWarnings("unchecked")
    protected ThreadMetrics initialValue()
    {
        ThreadMetrics metrics = new ThreadMetrics();
        ProxyHealthCollector.getThreadMetrics().add(metrics);
        return metrics;
    }
}
