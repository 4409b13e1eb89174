/*
 * Implements the metrics publisher contract as a no-op: each publish call discards its arguments
 * after writing one debug line, and isEnabled returns false so callers that check it can skip
 * publishing.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.AggregationProfile;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricData;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricsException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.Metric;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;

/**
 * Metrics publisher that only writes debug messages to log4j and reports itself as disabled.
 */
public class LoggingMetricsPublisher implements com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricsPublisher {
	
	/**
	 * Instance field rather than static, so the logger is looked up per publisher; its name comes
	 * from the nested Strings holder.
	 */
	Logger logger = Logger.getLogger(Strings.TEXT[3]);

	/**
	 * Logs one debug line per construction and keeps no other state.
	 */
	public LoggingMetricsPublisher() {
		logger.debug(Strings.TEXT[2]);
	}
	
	public void publishMetric(
			MetricData metrics) {
		logger.debug(Strings.TEXT[1]);
	}

	/**
	 * Returns false in every case, since the class holds no state that could change it.
	 */
	public boolean isEnabled() {
		return false;
	}

	/**
	 * Declares MetricsException but never throws it, and neither the list nor the profile is read.
	 */
	public void publishMetrics(List<Metric> metrics,
			AggregationProfile profile)
			throws MetricsException {
		logger.debug(Strings.TEXT[0]);
	}

	// encoded string constants, decoded once on class load
	private static final class Strings {
		/**
		 * Four slots, filled in index order on first access from the logger field initializer.
		 */
		static final String[] TEXT = new String[4];
		static {
			char[] c = "".toCharArray();
			for(int i = 0, length = c.length, subi = 0 ; i < length; subi = ++i % 5)
				c[i] ^= (subi == 0) ? 'w' : (subi == 1) ? 'f' : (subi == 2) ? 19 : (subi == 3) ? 2 : 'l';
			TEXT[0] = new String(c).intern();
			c = "".toCharArray();
			for(int i = 0, length = c.length, subi = 0 ; i < length; subi = ++i % 5)
				c[i] ^= (subi == 0) ? 'w' : (subi == 1) ? 'f' : (subi == 2) ? 19 : (subi == 3) ? 2 : 'l';
			TEXT[1] = new String(c).intern();
			c = "".toCharArray();
			for(int i = 0, length = c.length, subi = 0 ; i < length; subi = ++i % 5)
				c[i] ^= (subi == 0) ? 'w' : (subi == 1) ? 'f' : (subi == 2) ? 19 : (subi == 3) ? 2 : 'l';
			TEXT[2] = new String(c).intern();
			c = "".toCharArray();
			for(int i = 0, length = c.length, subi = 0 ; i < length; subi = ++i % 5)
				c[i] ^= (subi == 0) ? 'w' : (subi == 1) ? 'f' : (subi == 2) ? 19 : (subi == 3) ? 2 : 'l';
			TEXT[3] = new String(c).intern();
		}
	}
}
