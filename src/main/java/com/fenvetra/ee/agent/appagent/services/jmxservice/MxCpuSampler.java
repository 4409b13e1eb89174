package com.fenvetra.ee.agent.appagent.services.jmxservice;

/**
 * The sampler where the JVM gives scaled CPU time: the CPU time metric already carries the
 * usage, so no further value is derived from the samples.
 */
public class MxCpuSampler implements CpuSampler {

    public void report(long dataTime, long dataValue) {
    }
}
