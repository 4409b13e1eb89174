/*
 * Delivers batches of agent events to the controller. sendRequest checks the batch and the
 * configuration channel, and can copy the batch to debug listeners. It then builds a controller
 * request through the agent runtime singleton, using the channel's host, port and machine ID, and
 * passes it to handleResponse. handleResponse runs the request and logs the result. The instance
 * keeps a consecutive failure count, which a non-null reply resets and which caps how many
 * warnings get logged. Both static string tables are built at class load by passing each literal
 * through prepare and then decode.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.config.ConfigChangeLogger;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.commonservices.EventRequest;
import com.fenvetra.ee.agent.commonservices.IEventSender;
import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.debug.events.AgentDebugEventsEvent;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.Log4jAdapter;
import com.fenvetra.ee.rest.ControllerRequestException;
import com.fenvetra.ee.rest.controller.request.ControllerRequest;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.ControllerResponse;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ControllerEventSender implements IEventSender {
    /**
     * The logger is declared before the strings table, so it is set first at class load; it works
     * this early only because prepare and decode are static and keep no state.
     */
    private static final Logger logger = Logger.getLogger(decode(prepare("")));
    private IConfigurationChannel configChannel;

	/**
	 * Message pieces for the log calls below, which pick them by the index in each slot's comment,
	 * so the entries must keep their order.
	 */
	private static final String[]	strings = new String[] {
	/*0*/		decode(prepare("")),
	/*1*/		decode(prepare("")),
	/*2*/		decode(prepare("")),
	/*3*/		decode(prepare("")),
	/*4*/		decode(prepare("")),
	/*5*/		decode(prepare("")),
	/*6*/		decode(prepare("")),
	/*7*/		decode(prepare("")),
	/*8*/		decode(prepare("")),
	/*9*/		decode(prepare("")),
	/*10*/		decode(prepare("")),
	};

	/**
	 * Read by the post-increment test below: warnings go out while the count before the increment
	 * is 0 to 4, so five warnings at most after each reset.
	 */
	private static final int MAX_FAILURE_WARNINGS = 5;
    /**
     * A per-instance count with no locking; it goes back to 0 whenever executeRequest returns a
     * non-null reply.
     */
    private int consecutiveFailures = 0;

    public ControllerEventSender(IConfigurationChannel configChannel){
        this.configChannel = configChannel;
    }

    /**
     * Sends a request immediately using the singleton agent runtime
     *
     * @return false if the configuration channel is not initialized or the request could not be
     *         sent, true otherwise
     *
     */
    public boolean sendRequest(EventRequest request) {
        // An empty batch counts as delivered, so the caller gets true without the channel being
        // consulted.
        if (!request.hasEvents()) {
            return true;
        }
        // Without an initialized channel there is no controller host or port to address, so the
        // batch is refused.
        if (!configChannel.isInitialized()) {
            return false;
        }

        if (logger.isTraceEnabled()) {
            logger.trace(strings[9] + configChannel.getControllerHost() + strings[8]
                    + strings[7] + configChannel.getControllerPort() + "");
        }

        // One adapter wraps the class logger and is passed to both request creation and execution,
        // so both log through the same logger.
        Log4jAdapter log = new Log4jAdapter(logger);
        //Send the event as a debug event as well...
    	if (AgentDebugEventSender.hasEventListeners) {
            AgentDebugEventSender.getInstance().onEvent(new AgentDebugEventsEvent(strings[10], request));
        }

    	ControllerRequest controllerRequest = AgentRuntime.getInstance().createEventRequest(
        		configChannel.getControllerHost(),
        		configChannel.getControllerPort(),
        		configChannel.getMachineID(),
        		log);
        controllerRequest.setRequestData(request.getEvents());

        //set node id if available
        controllerRequest.setNodeId(configChannel.getNodeIDString());
        controllerRequest.setRequestData(request.getSummary());
        controllerRequest.setRequestData(request.getMetadata());
        controllerRequest.setRequestData(request.getProperties());
        return handleResponse(controllerRequest, request, log);
    }

    private boolean handleResponse(ControllerRequest controllerRequest, EventRequest request, AgentLogger log) {
        int flagState = AgentFlags.flagState;
    	// A status that is already failed or cancelled stops the send before the request is run;
    	// the warning is dropped when the status asks for suppression.
    	ControllerResponse response = controllerRequest.getResponseStatus();
        if (response.isFailed() || response.isCancelled()) {
            if(!response.isWarningSuppressed())
                logger.warn(strings[0] + response.getMessage());
            return false;
        }
        try {
        	 ControllerRequest controllerResponse = AgentRuntime.getInstance().executeRequest(controllerRequest, log);
            if (controllerResponse != null) {
                consecutiveFailures = 0;


                // When the controller sends configuration back with its reply, the change is
                // logged with both the request and the reply.
                if(controllerResponse.hasPiggyBack())
                    ConfigChangeLogger.logChange(strings[2], controllerRequest, controllerResponse);
                if (!controllerResponse.isSuccessful()) {
                    logger.warn(strings[1] + controllerResponse.getErrorMessage());
                    logger.warn(strings[3] + request.toString());
                    if (flagState == 0) {
                        return true;
                    }
                }
                if (!logger.isDebugEnabled()) {
                    return true;
                }
                logger.debug(strings[6] + request.getEvents() + "");
                if (flagState == 0) {
                    return true;
                }
            }

            // Example: with five earlier warnings the count is 5, the test fails and nothing is
            // logged until a non-null reply sets it back to 0.
            if (consecutiveFailures++ < MAX_FAILURE_WARNINGS) {
                logger.warn(
                        strings[4]);

            }
        } catch (ControllerRequestException e) {
            // The exception and the full request are logged, and the method still returns true.
            logger.warn(strings[5] + e);
            logger.warn(strings[3] + request.toString());
        }
        return true;
    }

	@Override
	public boolean isAgentEnabled() {
		return configChannel.isInitializedAndAgentEnabled();
	}

    /**
     * Copies the literal into a new char array; a value one character long is also XORed with 0x75
     * before decode sees it.
     */
    private static char[] prepare(String value) {
        char[] chars = value.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x75;
        }
        return chars;
    }

    /**
     * XORs each character with a key picked by its index mod 5, so indexes 0, 5, 10 share a key.
     * The result is interned, so equal values share one String instance.
     */
    private static String decode(char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 14;
                    break;
                case 1:
                    key = 122;
                    break;
                case 2:
                    key = 3;
                    break;
                case 3:
                    key = 26;
                    break;
                default:
                    key = 117;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
