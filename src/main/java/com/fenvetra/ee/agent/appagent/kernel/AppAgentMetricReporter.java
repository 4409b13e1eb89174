/*
 * Connects the generic metric reporting cycle of AbstractMetricReporter to the app agent.
 * Registration and metric requests are built and parsed by the AgentRuntime singleton, and each
 * carries the machine ID and node ID read from the configuration channel. The other overrides
 * react to registration and send outcomes: they forward them to AgentDebugEventSender when it
 * reports metric listeners, log configuration changes, and cap repeated send warnings with a
 * counter that any response resets. Reporting is enabled only once the channel is initialized and
 * has not been told to stop.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.MetricReporterHook;
import com.fenvetra.ee.agent.appagent.kernel.config.ConfigChangeLogger;
import com.fenvetra.ee.agent.commonservices.metricgeneration.AbstractMetricReporter;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricRegistrationException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricSendResult;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.Metric;
import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.util.Log4jAdapter;
import com.fenvetra.ee.agent.util.Log4jInfoAdapter;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.controller.api.dto.RawMetricIdentifier;
import com.fenvetra.ee.rest.ControllerRequestException;
import com.fenvetra.ee.rest.controller.request.MetricRequest2;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.ControllerResponse;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class AppAgentMetricReporter extends AbstractMetricReporter implements MetricReporterHook {
	
	/**
	 * Six log texts filled by the static block below: 0 and 5 label configuration change logs, 1
	 * prefixes the registration error message, 2 is the send warning, and 4 and 3 surround the
	 * confirmation summary in the debug line.
	 */
	private static final String[] strings;
	private IConfigurationChannel configChannel;
	
	static { String[] s = new String[6];
		String str = descramble(scrambledChars(""));

		s[0] = str;
		str = descramble(scrambledChars(""));
		s[1] = str;
		str = descramble(scrambledChars(""));
		s[2] = str;
		
		str = descramble(scrambledChars(""));
		s[3] = str;
		str = descramble(scrambledChars(""));
		s[4] = str;
		str = descramble(scrambledChars(""));
		s[5] = str;
		
		strings = s; }
		
	/**
	 * Both adapters below wrap this one logger; infoLog is handed to registration request creation
	 * and debugLog to metric request creation and response parsing.
	 */
	private static final Logger logger = Logger.getLogger(descramble(scrambledChars("")));
	private static AgentLogger debugLog = new Log4jAdapter(logger);
	private static AgentLogger infoLog = new Log4jInfoAdapter(logger);
	
	/**
	 * Warnings stop after five consecutive failed sends: with warningCount at 0 through 4 the test
	 * in onSendComplete passes, so the sixth failure in a row is silent until a non-null response
	 * resets the count to 0.
	 */
	private static final int MAX_FAILURE_WARNINGS = 5;
	private int warningCount = 0;

	/**
	 * The channel is dereferenced by every request builder and by isReportingEnabled, so it must
	 * not be null.
	 */
	public AppAgentMetricReporter(IConfigurationChannel configChannel, AgentLogger logger, int commonTimerPeriodSeconds, String metricPrefix, com.fenvetra.ee.agent.commonservices.CommonServices cm) {
		super(logger, commonTimerPeriodSeconds, metricPrefix, cm);
		this.configChannel = configChannel;
	}

	@Override
	protected MetricRequest2 createRequest() {
		// requestContext and requestTarget are inherited from the base reporter; the machine ID
		// goes in at creation, while the node ID is set on the returned request afterwards.
		MetricRequest2 rr = AgentRuntime.getInstance().createRegistrationRequest(requestContext, requestTarget, this.configChannel.getMachineID(), infoLog);
		// set the node ID to server assigned node ID
		rr.setNodeId(this.configChannel.getNodeIDString());
		return rr;
	}

	@Override
	protected MetricRequest2 parseResponse(MetricRequest2 request, String ip)
			throws ControllerRequestException {
		
		// The ip argument goes to AgentRuntime; the outgoing request serves only as the before
		// side when a configuration change is logged, and the parsed response is returned either
		// way.
		MetricRequest2 rr = AgentRuntime.getInstance().parseRegistrationResponse(ip, debugLog);
		
		if (rr.hasConfigChanges()) {
			ConfigChangeLogger.logChange(strings[0], request, rr);
		}
		return rr;
		
	}

	@Override
	protected MetricRequest2 createMetricRequest() {
		int stepCount = AgentFlags.stepCount;
		// Built like createRequest but with the debug logger passed to AgentRuntime.
		MetricRequest2 rr = AgentRuntime.getInstance().createMetricRequest(requestContext, requestTarget, this.configChannel.getMachineID(), debugLog);
		// set the node ID to server assigned node ID
		rr.setNodeId(this.configChannel.getNodeIDString());
		
		if (AgentFlags.passCount != 0) {
			stepCount++;
			AgentFlags.stepCount = stepCount;
		}
		
		return rr;
	}

	@Override
	protected MetricRequest2 parseMetricResponse(ControllerResponse response)
			throws ControllerRequestException {
		return AgentRuntime.getInstance().parseMetricResponse(response, debugLog);
	}

	@Override
	protected AgentType getAgentType() {
		return AgentType.APP_AGENT;
	}

	@Override
	protected int getReportingIntervalMillis() {
		return 5000; // send metrics every 5 seconds
	}

	@Override
	protected void onRegistrationError(List<Metric> metrics,
			ControllerResponse response) throws MetricRegistrationException {
		// Listeners hear of the failure first, but the throw happens whether or not any are
		// registered, so callers always get a MetricRegistrationException ending with the
		// controller's message.
		if (AgentDebugEventSender.hasMetricListeners) {
			AgentDebugEventSender.getInstance().sendMetricRegistrationFailedEvent(metrics);
		}
		throw new MetricRegistrationException(strings[1] + response.getMessage());
	}
	
	@Override
	protected void onRegistrationFailure(List<Metric> metrics) {
		// Same notification as onRegistrationError but without throwing.
		if (AgentDebugEventSender.hasMetricListeners) {
			AgentDebugEventSender.getInstance().sendMetricRegistrationFailedEvent(metrics);
		}
	}

	@Override
	protected void onRegistrationSuccess(List<RawMetricIdentifier> allRawMetricListIn,
			Map<String, String> validPaths,
			List<Metric> sentPathsList, Set<String> validButNotSentPaths) {
		
		// One hasMetricListeners check gates three events, sent in this order: the sent metrics,
		// the valid but unsent paths, then the valid paths with the raw identifiers.
		if (AgentDebugEventSender.hasMetricListeners) {
			AgentDebugEventSender.getInstance().sendMetricRegistrationEvent(sentPathsList);
			AgentDebugEventSender.getInstance().sendInvalidMetricsEvent(validButNotSentPaths);
			AgentDebugEventSender.getInstance().sendRegisteredMetricsEvent(validPaths, allRawMetricListIn);
		}
	}

	@Override
	protected void onMetricRequest(MetricRequest2 request2) {}
	
	@Override
	protected void onSendFailure(MetricSendResult metricsSendResult) {
		if (AgentDebugEventSender.hasMetricListeners) {
			AgentDebugEventSender.getInstance().sendMetricSendFailureEvent(metricsSendResult);
		}
	}
	
	@Override
	protected void onSendComplete(MetricSendResult metricsSendResult,
			MetricRequest2 requestSent, MetricRequest2 response) {
		
		// A send counts as failed here when no response object came back.
		boolean failed = response == null;
		if (response != null) {
			// Always clear warning count if we get a valid response
			warningCount = 0;
			if (response.isConfigChanged()) {
				// Server found a configuration change to make, log the new values 
				ConfigChangeLogger.logChange(strings[5], requestSent, response);
				failed = AgentFlags.stepCount != 0;
			}
		}
		// The post-increment compares before counting, so the count keeps rising on each failure
		// even after warnings stop.
		if (failed && warningCount++ < MAX_FAILURE_WARNINGS) {
			// no valid response for the metrics upload
			logger.warn(strings[2]);	
		}
		// Sent whatever the outcome, unlike the warning above.
		if (AgentDebugEventSender.hasMetricListeners) {
			AgentDebugEventSender.getInstance().sendMetricSendEvent(metricsSendResult);
		}
		// Guarded so the confirmation summary is only built when debug is on; the status part
		// prints null when there was no response.
		if (logger.isDebugEnabled()) {
			String confirmed = metricsSendResult.getConfirmationSummary();
			logger.debug(strings[4] + confirmed + strings[3] + (response != null ? response.getResponseStatus() : null));	
		}
	}

	@Override
	protected boolean isAsync() {
		return true;
	}
	
    /**
     * @return true if the configuration channel is initialized and data reporting is not stopped.
     */
    @Override
    public boolean isReportingEnabled() {
        // Return false if server configuration is not available yet
        final boolean configInitialized = this.configChannel.isInitialized();
        return configInitialized && !this.configChannel.isStopReportingData();
    }

    /**
     * First step of unscrambling a string constant; single-character strings get an extra XOR.
     */
    private static char[] scrambledChars(String s) {
        // Works on a copy from toCharArray; only one-character input gets this XOR, and descramble
        // then XORs that same character again with its index 0 key.
        char[] cs = s.toCharArray();
        if (cs.length == 1) {
            cs[0] ^= 0x3c;
        }
        return cs;
    }

    /**
     * Reverses the XOR scrambling of a string constant.
     */
    private static String descramble(char[] cs) {
        // Each character is XORed with one of five keys chosen by its index modulo 5, so index 7
        // uses the index 2 key; XOR applied twice with the same key restores the input, and
        // interning makes equal texts share one instance.
        for (int i = 0; i < cs.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 77;
                    break;
                case 1:
                    key = 83;
                    break;
                case 2:
                    key = 57;
                    break;
                case 3:
                    key = 95;
                    break;
                default:
                    key = 60;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        return new String(cs).intern();
    }
}
