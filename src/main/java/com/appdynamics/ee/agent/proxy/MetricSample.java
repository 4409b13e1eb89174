package com.appdynamics.ee.agent.proxy;

/**
 * The time spent and the number of calls of one health metric, summed over all threads.
 */
class MetricSample
{
    int metricIndex;
    long totalTime;
    long sampleCount;
}
