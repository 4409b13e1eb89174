/*
 * Exchanges transient session events with the controller: fetchEvents polls for pending events and
 * sendEvents posts local session results. Both build a ControllerRequest through the AgentRuntime
 * singleton from the host, port, machine ID and node ID held by the configuration channel. Each
 * request is stamped with the local clock shifted by the TimeOffsetProvider offset and then
 * executed, and a response flagged for processing goes to ResponseProcessor. The logger, skew
 * handler, session handler map and scheduler go to AbstractEventService; only the configuration
 * channel is kept here. Log texts come from a table decoded once when the class loads.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.config.ResponseProcessor;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.commonservices.AbstractEventService;
import com.fenvetra.ee.agent.commonservices.SkewHandler;
import com.fenvetra.ee.agent.commonservices.TimeOffset;
import com.fenvetra.ee.agent.commonservices.TransientSessionHandler;
import com.fenvetra.ee.agent.commonservices.TransientSessionProcessor;
import com.fenvetra.ee.controller.api.constants.TransientOperationConstants;
import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationResult;
import com.fenvetra.ee.events.AgentEvent;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.events.TransientEventData;
import com.fenvetra.ee.rest.RestException;
import com.fenvetra.ee.rest.controller.request.ControllerRequest;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.DateFormatter;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.RequestData;
import com.fenvetra.ee.util.spi.Scheduler;

import java.util.List;
import java.util.Map;

/**
 * Sends transient events to the controller and fetches pending ones from it.
 */
public class TransientEventReporter extends AbstractEventService implements TransientSessionProcessor {

    /**
     * Supplies readiness plus every controller and node identifier both request paths use.
     */
    private IConfigurationChannel configurationChannel;

    protected TransientEventReporter(AgentLogger logger,
                                     SkewHandler serviceContext,
                                     Map<TransientOperationConstants.SESSION_TYPE, TransientSessionHandler> sessionTypesMap, IConfigurationChannel configurationChannel, Scheduler scheduler) {
        super(logger, serviceContext, sessionTypesMap, scheduler);
        this.configurationChannel = configurationChannel;
    }

    protected List<AgentEvent> fetchEvents(AgentLogger log) throws Exception {

		// Until the channel is initialised no request is built, so its host, port and IDs are
		// never read early.
		if(!configurationChannel.isInitialized()) {
			//do not fetch if not ready.
			return CollectionUtil.emptyList();
		}

        ControllerRequest request = AgentRuntime.getInstance().createEventRequest(configurationChannel.getControllerHost(), configurationChannel.getControllerPort(), configurationChannel.getMachineID(), log);
       	// Worked example: a clock of 1,000,000 ms with an enabled positive offset of 500 sends
       	// 1,000,500; with positive false it sends 999,500; with the offset disabled it sends
       	// 1,000,000 unchanged.
       	TimeOffset timeEpochMepoch = TimeOffsetProvider.getTimeOffset();
		long timeEpoch = Clock.currentTimeMillis();
		// shift the timestamp by the configured clock offset
		if(timeEpochMepoch.enabled) {
			if(timeEpochMepoch.positive) {
				timeEpoch += timeEpochMepoch.offset;
			} else {
				timeEpoch -= timeEpochMepoch.offset;
			}	            
		}
		request.setRequestTime(DateFormatter.format(timeEpoch));
        request.setNodeId(String.valueOf(configurationChannel.getNodeID()));
        RequestData requestData = request.build();


        // build() reports problems through RequestData instead of throwing; a failed build returns
        // the empty list here, with a warning only when the error is not marked silent.
        if (requestData.hasError()) {
            if (!requestData.isSilent()) {
                log.warn(ENCODED_STRINGS[0] + requestData.getErrorMessage());
            }
            return CollectionUtil.emptyList();
        }


        try {

            // Only RestException is caught below; any other exception from execute or from
            // response handling propagates, as the throws clause allows.
            ControllerRequest response = AgentRuntime.getInstance().execute(requestData, log);


            // Processing runs before success is checked, so a flagged response is processed even
            // when it is not successful.
            if (response.requiresProcessing()) {
                ResponseProcessor.process(ENCODED_STRINGS[2], request, response);
            }

            if(!response.isSuccessful()) {
                log.warn(ENCODED_STRINGS[6] + response.getErrorMessage());
            } else if(response.getEvents() != null && response.getEvents().size() > 0) {
                if (log.isTraceEnabled()) {
                    log.trace(ENCODED_STRINGS[3] + response.getEvents().size() + ENCODED_STRINGS[5]);
                }
                // Returns a copy of the response's events. A failed response, a null or empty
                // event list and a RestException all fall through to the empty list at the end.
                return CollectionUtil.copyOf(response.getEvents());
            } else {
                if (log.isTraceEnabled()) {
                    log.trace(ENCODED_STRINGS[1]);
                }
            }

        } catch (RestException e) {
            log.warn(ENCODED_STRINGS[4], e);
        }

        return CollectionUtil.emptyList();
    }

	/**
	 * Stamps every session with the channel's node ID and the same offset-adjusted timestamp,
	 * attaches all of them to one request and posts it. Every normal return is an empty list, so
	 * callers get no events back from a send. At debug level, each result is logged, or a separate
	 * message is logged for a session whose result array is null.
	 */
	protected List<AgentEvent> sendEvents(List<TransientEventData> sessionData, AgentLogger log) throws Exception {
		if (log.isDebugEnabled()) {
			for (TransientEventData eventData: sessionData) {
				ITransientOperationResult[] results = eventData.getData();
				if (null != results) {
					for (ITransientOperationResult result: results)
						log.debug(ENCODED_STRINGS[7] + result + "");
				} else
					log.debug(ENCODED_STRINGS[8]);
			}
		}

        ControllerRequest request = AgentRuntime.getInstance().createEventRequest(configurationChannel.getControllerHost(), configurationChannel.getControllerPort(), configurationChannel.getMachineID(), log);
       	TimeOffset timeEpochMepoch = TimeOffsetProvider.getTimeOffset();
		long timeEpoch = Clock.currentTimeMillis();
		// shift the timestamp by the configured clock offset
		if(timeEpochMepoch.enabled) {
			if(timeEpochMepoch.positive) {
				timeEpoch += timeEpochMepoch.offset;
			} else {
				timeEpoch -= timeEpochMepoch.offset;
			}	            
		}
		request.setRequestTime(DateFormatter.format(timeEpoch));
        request.setNodeId(String.valueOf(configurationChannel.getNodeID()));
        // Each session gets the same timeEpoch as the request time, so the request and payload
        // timestamps agree.
        for (TransientEventData session: sessionData) {
            session.setNodeId(configurationChannel.getNodeID());
			session.setTimestamp(timeEpoch);
        }
        request.setEvents(sessionData);
        RequestData requestData = request.build();

        // A build error is logged here with no silent check and no early return.
        if (requestData.hasError()) {
            log.warn(ENCODED_STRINGS[0] + requestData.getErrorMessage());
        }


        try {

            ControllerRequest response = AgentRuntime.getInstance().execute(requestData, log);


            if (response.requiresProcessing()) {
                ResponseProcessor.process(ENCODED_STRINGS[2], request, response);
            }

            if(!response.isSuccessful()) {
                log.warn(ENCODED_STRINGS[6] + response.getErrorMessage());
            }


        } catch (RestException e) {
            log.warn(ENCODED_STRINGS[4], e);
        }

        return CollectionUtil.emptyList();
    }


    /**
     * Filled once in the static block; both methods' log calls index into it, using entries 0 to
     * 8.
     */
    static private final String[] ENCODED_STRINGS;
    static {
        String[] encodedStrings = new String[9];
        encodedStrings[0] = decode("");
        encodedStrings[1] = decode("");
        encodedStrings[2] = decode("");
        encodedStrings[3] = decode("");
        encodedStrings[4] = decode("");
        encodedStrings[5] = decode("");
        encodedStrings[6] = decode("");
        encodedStrings[7] = decode("");
        encodedStrings[8] = decode("");
        ENCODED_STRINGS = 
encodedStrings;
    }

    /**
     * XORs each character with a key that repeats every five positions: 22, 99, 8, 102, 107. For
     * example, index 6 gives 6 % 5 = 1 and key 99. Unlike the kernel's version there is no prepare
     * step, and the result is interned.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int length = chars.length;
        for (int i = 0; length > i; ++i) {
            int c;
            switch (i % 5) {
                case 0: c = 22; break;
                case 1: c = 99; break;
                case 2: c = 8; break;
                case 3: c = 102; break;
                default: c = 107;
            }
            chars[i] = (char)(chars[i] ^ c);
        }
        return new String(chars).intern();
    }
}
