/*
 * Feeds samples through its own UsageCalculator and reports each computed percentage to a gauge
 * registered by getAverageMetric under a fixed name. Samples that yield NO_VALUE are dropped.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.ee.agent.appagent.kernel.AgentContext;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricGauge;

public class UsageReporter implements MetricReporter
{
    private final MetricGauge metric;

    private final UsageCalculator calculator;

    private static final String metricName;

    public UsageReporter(AgentContext agentContext, MetricFactory metricFactory, int scale)
    {
        metric = metricFactory.getAverageMetric(metricName, agentContext);
        calculator = new UsageCalculator(scale);
    }

    /* (non-Javadoc)
     * @see com.fenvetra.ee.agent.appagent.services.jmxservice.MetricReporter#report(long, long)
     */
    public void report(long dataTime, long dataValue)
    {
        long value = calculator.calculate(dataTime, dataValue);
        // The first sample and any sample whose time does not advance give NO_VALUE. The first
        // report therefore comes no earlier than the second call.
        if (value != UsageCalculator.NO_VALUE)
        {
            metric.report(value);
        }
    }
    static {
        char[] chars = "".toCharArray();

        for (int i = 0; i < chars.length; ++i)
        {
            int idx = i % 5;
            chars[i] ^= (char) (idx == 0 ? 45 : idx == 1 ? 87 : idx == 2 ? 16 : idx == 3 ? 76 : 105);
        }

        // Assigned in the static initializer, so the name is set before any constructor uses it.
        metricName = (new String(chars)).intern();
    }
}
