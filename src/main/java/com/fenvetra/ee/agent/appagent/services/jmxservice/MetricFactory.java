/*
 * Registers metrics with an AgentContext using five fixed combinations of aggregator and time
 * rollup. All five use INDIVIDUAL cluster rollup and REGULAR_COUNTER hole handling. Each method
 * returns the registered MetricGauge. It returns null when registration throws
 * MetricRegistrationException, DuplicateMetricException or MetricDefinitionException, after
 * logging a warning whose prefix depends on the exception type. The path variants build the name
 * from a MetricNode and a descriptor through MetricHandle; the ByName variants and
 * getAverageMetric take the name directly.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.protocol.MetricHandle;
import com.fenvetra.protocol.MetricNode;
import com.fenvetra.ee.agent.appagent.kernel.AgentContext;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.DuplicateMetricException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricDefinitionException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricGauge;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricRegistrationException;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.util.org.apache.log4j.Level;
import com.fenvetra.util.org.apache.log4j.Logger;

public class MetricFactory
{
    private final static Logger logger = Logger.getLogger(decode(toXorChars("")));

	public MetricGauge getObservationMetric(MetricNode path, String descriptor, AgentContext agentContext)
    {
        // Stays null when any of the three caught exceptions occurs, so callers must handle a null
        // gauge. Any other exception propagates.
        MetricGauge metric = null;

        // Built outside the try, so an exception from MetricHandle is not caught here.
        String metricName = new MetricHandle(path, descriptor).getMetricName();
        try
        {
            metric = agentContext.registerMetric(metricName, MetricAggregatorType.OBSERVATION,
                MetricTimeRollupType.CURRENT, MetricClusterRollupType.INDIVIDUAL
                , MetricHoleHandlingType.REGULAR_COUNTER);
        }
        catch (MetricRegistrationException me)
        {
            // Appending "" leaves the message text unchanged.
            logger.log(Level.WARN, strings[0] + metricName + "", me);
        }
        catch (DuplicateMetricException me)
        {
            logger.log(Level.WARN, strings[1] + metricName + "", me);
        }
        catch (MetricDefinitionException me)
        {
            logger.log(Level.WARN, strings[2] + metricName + "", me);
        }
        return metric;
    }

	/**
	 * Same registration as getObservationMetric, OBSERVATION with CURRENT time rollup, but with a
	 * caller-supplied name.
	 */
	public MetricGauge getObservationMetricByName(String metricName, AgentContext agentContext)
    {
        MetricGauge metric = null;

        try
        {
            metric = agentContext.registerMetric(metricName, MetricAggregatorType.OBSERVATION, MetricTimeRollupType.CURRENT,
                MetricClusterRollupType.INDIVIDUAL
                , MetricHoleHandlingType.REGULAR_COUNTER);
        }
        catch (MetricRegistrationException me)
        {
            logger.log(Level.WARN, strings[0] + metricName + "", me);
        }
        catch (DuplicateMetricException me)
        {
            logger.log(Level.WARN, strings[1] + metricName + "", me);
        }
        catch (MetricDefinitionException me)
        {
            logger.log(Level.WARN, strings[2] + metricName + "", me);
        }
        return metric;
    }

	/**
	 * Uses OBSERVATION_FOREVERINCREASING with SUM time rollup.
	 */
	public MetricGauge getForeverIncreasingMetric(MetricNode path, String descriptor, AgentContext agentContext)
    {
        MetricGauge metric = null;

        String metricName = new MetricHandle(path, descriptor).getMetricName();
        try
        {
            metric = agentContext.registerMetric(metricName, MetricAggregatorType.OBSERVATION_FOREVERINCREASING,
                MetricTimeRollupType.SUM, MetricClusterRollupType.INDIVIDUAL, MetricHoleHandlingType.REGULAR_COUNTER);
        }
        catch (MetricRegistrationException me)
        {
            logger.log(Level.WARN, strings[0] + metricName + "", me);
        }
        catch (DuplicateMetricException me)
        {
            logger.log(Level.WARN, strings[1] + metricName + "", me);
        }
        catch (MetricDefinitionException me)
        {
            logger.log(Level.WARN, strings[2] + metricName + "", me);
        }
        return metric;
    }

	/**
	 * Same aggregator as getForeverIncreasingMetric, but with CURRENT time rollup instead of SUM.
	 */
	public MetricGauge getForeverIncreasingMetricByName(String metricName, AgentContext agentContext)
    {
        MetricGauge metric = null;
        try
        {
            metric = agentContext.registerMetric(metricName, MetricAggregatorType.OBSERVATION_FOREVERINCREASING,
                MetricTimeRollupType.CURRENT, MetricClusterRollupType.INDIVIDUAL, MetricHoleHandlingType.REGULAR_COUNTER);
        }
        catch (MetricRegistrationException me)
        {
            logger.log(Level.WARN, strings[0] + metricName + "", me);
        }
        catch (DuplicateMetricException me)
        {
            logger.log(Level.WARN, strings[1] + metricName + "", me);
        }
        catch (MetricDefinitionException me)
        {
            logger.log(Level.WARN, strings[2] + metricName + "", me);
        }
        return metric;
    }

	/**
	 * Uses OBSERVATION with AVERAGE time rollup. UsageReporter registers its gauge through this
	 * method.
	 */
	public MetricGauge getAverageMetric(final String metricName, final AgentContext agentContext)
    {
        MetricGauge metric = null;
        try
        {
            metric = agentContext.registerMetric(metricName, MetricAggregatorType.OBSERVATION,
                MetricTimeRollupType.AVERAGE, MetricClusterRollupType.INDIVIDUAL, MetricHoleHandlingType.REGULAR_COUNTER);
        }
        catch (MetricRegistrationException me)
        {
            logger.log(Level.WARN, strings[0] + metricName + "", me);
        }
        catch (DuplicateMetricException me)
        {
            logger.log(Level.WARN, strings[1] + metricName + "", me);
        }
        catch (MetricDefinitionException me)
        {
            logger.log(Level.WARN, strings[2] + metricName + "", me);
        }
        return metric;
    }
    /**
     * Flips a single-char input with 116 and leaves any other length unchanged.
     */
    private static char[] toXorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 116;
        }
         return chars;
    }

    /**
     * Same scheme as the other helpers, with its own five-value key repeating by i % 5.
     */
    private static String decode(char[] str) {
        for (int i = 0, len = str.length; i < len; ++i)
        {
            int idx = i % 5;
            int v = idx == 0 ? 3 : idx == 1 ? 69 : idx == 2 ? 32 : idx == 3 ? 88 : 116;
            str[i] ^= v;
        }
        return new String(str).intern();
    }
    /**
     * Index 0 prefixes registration failures, 1 duplicates and 2 definition errors, matching the
     * order of the catch blocks above.
     */
    private static final String[] strings = new String[]{
        decode(toXorChars("")), decode(toXorChars("")), decode(toXorChars("")), 
    };
}
