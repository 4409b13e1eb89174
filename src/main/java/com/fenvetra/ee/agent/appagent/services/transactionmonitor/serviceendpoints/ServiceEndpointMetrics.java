/*
 * Collects calls and errors for one service endpoint in three aggregators: average response time,
 * calls per minute and errors per minute. They are registered with the MetricRegistry lazily, on
 * the first recordCall or onTransaction, using whatever counter value the ServiceEndpointKey holds
 * at that moment. recordCall feeds all three, while onTransaction adds an error count once per
 * object. recordCall lets registration exceptions reach its caller, whereas onTransaction logs
 * them and returns.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorDetails;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceCounterType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ComponentCounterMetric;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.DuplicateMetricException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricDefinitionException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricRegistry;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * This class collects the metrics of one service endpoint.
 *
 */
public class ServiceEndpointMetrics {

	private static final String[] decodedStrings;

	private static final com.fenvetra.util.org.apache.log4j.Logger LOGGER;

	static {
		String[] strings = new String[7];
		strings[0] = decodeString(decodeChars("")).intern();
		strings[1] = decodeString(decodeChars("")).intern();
		strings[2] = decodeString(decodeChars("")).intern();
		strings[3] = decodeString(decodeChars("")).intern();
		strings[4] = decodeString(decodeChars("")).intern();
		strings[5] = decodeString(decodeChars("")).intern();
		strings[6] = decodeString(decodeChars("")).intern();
		decodedStrings = strings;
		LOGGER = com.fenvetra.util.org.apache.log4j.Logger
				.getLogger(decodeString(decodeChars("")));
	}
	
    private ServiceEndpointKey key;
    
    /**
     * Each instance registers its own three metrics here on first use.
     */
    private MetricRegistry metricsSet;
    
    private MetricAggregator avgResponseTimeCounter;
    
    private MetricAggregator callsPerMinCounter;
    
    private MetricAggregator errorsPerMinCounter;
    
    /**
     * Set only in the constructor, so every recorded duration runs from object creation, not from
     * the start of each call.
     */
    private long startTime;

    /**
     * transactionHandled limits onTransaction to one effective call; countersInitialized turns
     * true only after all three registrations succeed.
     */
    private volatile boolean transactionHandled = false;
    private volatile boolean countersInitialized = false;
    
    public ServiceEndpointMetrics( ServiceEndpointKey key, MetricRegistry metricsSet ) {

        this.startTime = Clock.now();
        this.key = key;
        this.metricsSet = metricsSet;
    }

    private void initCounters() throws DuplicateMetricException,
            MetricDefinitionException {

        // All three metrics use the key's current counter value and differ only in counter type.
        // If a registration throws, the ones before it remain registered and countersInitialized
        // stays false, so the next call runs all three again.
        try {
            avgResponseTimeCounter = metricsSet.registerMetric(
                    new ComponentCounterMetric(
                            key.getCounterValue().longValue(),
                            BTPerformanceCounterType.AVERAGE_RESPONSE_TIME)
                            .toMetric());

            callsPerMinCounter = metricsSet
                    .registerMetric(
                            new ComponentCounterMetric(
                                    key.getCounterValue().longValue(),
                                    BTPerformanceCounterType.CALLS_PER_MIN)
                                    .toMetric());

            errorsPerMinCounter = metricsSet
                    .registerMetric(
                            new ComponentCounterMetric(
                                    key.getCounterValue().longValue(),
                                    BTPerformanceCounterType.ERRORS_PER_MIN)
                                    .toMetric());
        }
        catch (DuplicateMetricException e) {
            // Logged and rethrown, so recordCall passes it on to its caller.
            LOGGER.error(decodedStrings[1], e);
            throw e;
        }
        catch (MetricDefinitionException e) {
            LOGGER.error(decodedStrings[0], e);
            throw e;
        }

        countersInitialized = true;
    }
    
    public ServiceEndpointKey getKey() {
        return key;
    }
    
    public void recordCall( boolean wasError ) throws DuplicateMetricException, MetricDefinitionException {
        
        if (!countersInitialized) {
            initCounters();
        }
        
        // For example, created at 1000 and recorded at 1250 gives 250 in Clock.now units.
        long callDuration = Clock.now() - startTime;
        avgResponseTimeCounter.aggregate( callDuration );
        
        // Each call adds 1 to calls per minute; errors per minute gets 1 only when wasError is
        // true.
        callsPerMinCounter.aggregate(1L);
        
        if (wasError) {
            errorsPerMinCounter.aggregate(1L);
        }
        
        // Checking first avoids building the String.format text when debug is off.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format(decodedStrings[6], key.getCounterValue(), callDuration, Clock.now(), startTime, wasError));
        }
    }
    
    /**
     * Record the errors of a completed transaction for this endpoint; only the
     * first call is counted.
     */
    public void onTransaction( ErrorDetails ed ) {

        if (LOGGER.isDebugEnabled()) {
            // Logged for every call, including ones ignored below.
            LOGGER.debug(decodedStrings[3] + ed.getErrorType() + decodedStrings[2] + ed.getMessage());
        }

        // The flag is set before counter setup, so a failed setup still marks the transaction
        // handled and later calls do nothing.
        if (transactionHandled)
            return;
        transactionHandled = true;

        if (!countersInitialized) {
            try {
                initCounters();
            }
            catch (DuplicateMetricException e) {
                // Failures are logged and swallowed here, unlike in recordCall, which throws them.
                LOGGER.error(decodedStrings[4], e);
                return;
            }
            catch (MetricDefinitionException e) {
                LOGGER.error(decodedStrings[4], e);
                return;
            }
        }

        // Adds the whole error count at once, so a count of 3 adds 3, whereas recordCall adds 1
        // per failed call.
        errorsPerMinCounter.aggregate(ed.getCount());
    }

    @Override
    public String toString() {
        // The text carries only the key's counter value.
        return String.format(decodedStrings[5], key.getCounterValue());
    }

	/**
	 * Alters only a one-character string, XOR-ing that character with a fixed value; any other
	 * string passes through unchanged.
	 */
	private static char[] decodeChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] = (char) (chars[0] ^ 0x2B);
		}
		return chars;
	}

	/**
	 * XORs the given array in place with a key chosen by position modulo 5, then interns the
	 * resulting string.
	 */
	private static String decodeString(char[] inString) {
		for (int i = 0, len = inString.length; i < len; i++) {
			char nextCh = inString[i];
			int key;

			switch (i % 5) {
			case 0:
				key = 35;
				break;
			case 1:
				key = 93;
				break;
			case 2:
				key = 77;
				break;
			case 3:
				key = 28;
				break;
			default:
				key = 43;
				break;
			}
			inString[i] = (char) (nextCh ^ key);
		}
		return new String(inString).intern();
	}
}
