package com.fenvetra.ee.agent.appagent.services.jmxservice;

/**
 * Takes each sample of the process CPU time (uptime in ms, CPU time in ns).
 */
public interface CpuSampler {

    void report(long dataTime, long dataValue);
}
