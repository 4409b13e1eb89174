/*
 * Builds the agent's event service and posts events to it. The constructor reads an optional
 * timeout in seconds from a property and builds an EventServiceImpl with it, the event settings
 * and the channel's skew handler. It then registers a ControllerEventSender on the same channel as
 * that service's listener. Each post method wraps its arguments in an AgentEventData stamped with
 * Clock.now() and hands it to eventService.postEvent. The custom-event overloads differ only in
 * severity: INFO when no flag is given, WARN or ERROR when isError is passed.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IEventReporter;
import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.agent.commonservices.EventServiceImpl;
import com.fenvetra.ee.agent.commonservices.IEventSender;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.Log4jAdapter;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.PropertyUtil;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

/**
 * Posts agent events through the event service, which sends them with a single event listener.
 */
public class EventReporter implements IEventReporter {

    /**
     * The logger name and the keys below both go through this class's own prepare and decode pair.
     */
    private static Logger	logger                   		= Logger.getLogger(decode(prepare("")));
	/**
	 * Used by the constructor: slot 0 is the property name for the timeout, slot 1 the format
	 * pattern for the parse error, slot 2 the debug message prefix.
	 */
	private static final String[]	keys = new String[] {
	/*0*/		decode(prepare("")),
	/*1*/		decode(prepare("")),
	/*2*/		decode(prepare("")),
	};

    protected CommonServices eventService;
	protected IEventSender eventListener;

    /**
     * Stays at 60000 ms when the property is absent or does not parse as an int.
     */
    private int timeoutMillis = 60000;

    public EventReporter(IConfigurationChannel channel) {
        int flagState = AgentFlags.flagState;
        String configuredTimeOutStr = PropertyUtil.getProperty(keys[0]);

        //Convert from seconds to milliseconds
        if(configuredTimeOutStr != null)
        {
            try{
                // The property is in seconds; for example "30" becomes 30000 ms.
                timeoutMillis = Integer.parseInt(configuredTimeOutStr) * 1000;
            }
            catch(NumberFormatException e)
            {
                // The error message is built from the property name and the raw value; the 60000
                // default then stays in effect.
                logger.error(String.format(keys[1], keys[0], configuredTimeOutStr));
            }
        }

        // The timeout must be settled before this line, because the service takes it as a
        // constructor argument.
        eventService = new EventServiceImpl(new Log4jAdapter(logger), timeoutMillis, AgentConfiguration.getEventSettings(),
                channel.getSkewHandler());
        eventListener = new ControllerEventSender(channel);
        if(logger.isDebugEnabled())
            logger.debug(keys[2] + timeoutMillis + "");
        // Every event posted through eventService reaches the controller sender registered here.
        eventService.registerEventListener(eventListener);
        if (AgentFlags.flagCounter != 0) {
            flagState++;
            AgentFlags.flagState = flagState;
        }
    }

    public CommonServices getCommonServices() {
        return getEventService();
    }

    public CommonServices getEventService() {
        return eventService;
    }

    public void postCustomEvent(String message, Map<String, String> pigData, boolean isError) {
        postCustomEvent(message, pigData, null, isError);
   }

    public void postCustomEvent(String message, Map<String, String> pigData, String subType, boolean isError) {
        // WARN unless isError is set, in which case ERROR.
        NotificationSeverity severity = NotificationSeverity.WARN;
        if(isError)
            severity = NotificationSeverity.ERROR;
        AgentEventData data = new AgentEventData(Clock.now(), severity, EventType.CUSTOM, pigData, message);
        // A null or empty subtype leaves the event's subtype unset.
        if(StringUtils.isNotEmpty(subType))
            data.setSubType(subType);
        eventService.postEvent(data);
    }

    public void postCustomEvent(String message, Map<String, String> pigData) {
        // Posts at INFO with no subtype.
        postCustomEvent(message, pigData, (String)null);
    }

    public void postCustomEvent(String message, Map<String, String> pigData, String subType) {
        // Unlike the isError overloads, this path always uses INFO.
        AgentEventData data = new AgentEventData(Clock.now(), NotificationSeverity.INFO, EventType.CUSTOM, pigData, message);
        if(StringUtils.isNotEmpty(subType))
                data.setSubType(subType);

        eventService.postEvent(data);
    }

    public void postEvent(String id, NotificationSeverity severity, EventType type,
                          Map<String, String> pigData) {
        // Delegates to the five-argument form with no subtype.
        postEvent(id, severity, type, pigData, (String)null);
    }

    public void postEvent(String id, NotificationSeverity severity, EventType type,
                          Map<String, String> pigData, String subType) {
        AgentEventData data = new AgentEventData(Clock.now(), severity, type, pigData, id);
        if(StringUtils.isNotEmpty(subType))
                    data.setSubType(subType);
        eventService.postEvent(data);
    }

    /**
     * Copies the literal into a new char array; a value one character long is also XORed with 9
     * before decode sees it.
     */
    private static char[] prepare(String value) {
        char[] chars = value.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 9;
        }
        return chars;
    }

    /**
     * XORs each character with a key picked by its index mod 5, then interns the result.
     */
    private static String decode(char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 127;
                    break;
                case 1:
                    key = 22;
                    break;
                case 2:
                    key = 55;
                    break;
                case 3:
                    key = 69;
                    break;
                default:
                    key = 9;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
