/*
 * Turns the outcome of an app agent operation (a failure, a status update or a completion) into an
 * agent event and sends it. Each report method picks a fixed summary from messages and calls
 * sendOperationEvent. That method takes the incident id from the config map and passes the
 * operation's GUIDs and id to sendEvent. sendEvent logs the summary, builds an AgentEventData
 * whose severity and type depend on whether a Throwable was given, and ties the event to the
 * current node. It attaches a correlation id for each identifier that is not null, then sends the
 * event through a new AgentEventSender.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring;

import com.fenvetra.ee.agent.appagent.kernel.AgentEventSender;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentBinding;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.constants.EntityType;
import com.fenvetra.ee.controller.api.constants.EventCorrelationType;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.controller.api.dto.AppAgentOperation;
import com.fenvetra.ee.controller.api.dto.EntityDefinition;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.spi.ConfigSource;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends agent events for app agent operations, correlated with the operation and the reporting node.
 */
public final class AppAgentEventReporter {

	/**
	 * Slots 0, 2 and 7 are the summaries for failure, status and completion. Slot 1 is both the
	 * config key for the incident id and a map key, and slots 3 to 6 are map keys.
	 */
	private static final String[] messages = new String[]{"".intern(),
		"".intern(), "".intern(),
		"".intern(), "".intern(), "".intern(),
    "".intern(),
    "".intern()};

	private static final Logger LOG = Logger.getLogger("".intern());

	/**
	 * Passing the throwable is what makes the event ERROR severity with type
	 * THREAD_DUMP_ACTION_FAILED, and makes the log line carry the stack trace.
	 */
	protected static void reportFailure(AppAgentOperation operation, Map<String, String> config, Throwable t, AgentBinding binding) {
    String msg = null;
		msg = messages[0];
		sendOperationEvent(messages[0], t, operation, config, binding);
	}

	/**
	 * With a null throwable the event is sent as INFO with type AGENT_EVENT.
	 */
	protected static void reportStatus(AppAgentOperation operation, Map<String, String> config, AgentBinding binding) {
    String msg = null;
		msg = messages[2];
		sendOperationEvent(messages[2], null, operation, config, binding);
	}

	/**
	 * Goes through the same INFO and AGENT_EVENT path as reportStatus, with only the summary text
	 * differing.
	 */
	protected static void reportCompletion(AppAgentOperation operation, Map<String, String> config, AgentBinding binding) {
    String msg = null;
		msg = messages[7];
		sendOperationEvent(messages[7], null, operation, config, binding);
	}

	/**
	 * The config may be null, in which case the incident id stays null and no INCIDENT_ID
	 * correlation is added. The operation is dereferenced without a check, so it must not be null.
	 */
	protected static void sendOperationEvent(String msg, Throwable t, AppAgentOperation operation, Map<String, String> config, AgentBinding binding) {
    String incidentID = null;
		if (config != null) {
			incidentID = config.get(messages[1]);
		}

		sendEvent(msg, t, operation.getActionGUID(), operation.getEventGUID(), operation.getRsdGUID(), operation.getId(), incidentID, binding);

	}

	/**
	 * The raw HashMap below is why unchecked warnings are suppressed. A null throwable selects the
	 * informational path throughout this method.
	 */
	@SuppressWarnings(value = "unchecked")
	protected static void sendEvent(String msg, Throwable t, String actionGuid, String parentEventGuid, String rsdGuid, long operationId, String incidentGuid, AgentBinding binding) {
		int mode = AgentFlags.flowMode;
		if (t != null) {
			LOG.warn(msg, t);
      if (mode != 0) {
        AgentFlags.counter++;
        LOG.warn(msg);
      }
		} else {
			LOG.warn(msg);
		}

		AgentEventData event = new AgentEventData();
		event.setTimestamp(Clock.now());
		// For example, a non-null t gives ERROR and THREAD_DUMP_ACTION_FAILED, while t == null
		// gives INFO and AGENT_EVENT.
		event.setNotificationSeverity(t != null ? NotificationSeverity.ERROR : NotificationSeverity.INFO);
		event.setType(t != null ? EventType.THREAD_DUMP_ACTION_FAILED : EventType.AGENT_EVENT);
		event.setSummary(msg);

		// The binding must supply the full agent, config manager and config channel chain. The
		// node id found here is used both as the triggered entity and as the NODE_ID correlation.
		long nodeId = binding.getAgent().getConfigManager().getIConfigChannel().getNodeID();
		EntityDefinition entity = new EntityDefinition();
		entity.setEntityType(EntityType.APPLICATION_COMPONENT_NODE);
		entity.setEntityId(nodeId);
		event.setTriggeredEntity(entity);

		// Null GUIDs are skipped by addCorrelation. OPERATION_ID and NODE_ID are always added,
		// because String.valueOf of a long never returns null (an id of 0 gives "0").
		addCorrelation(event, actionGuid, EventCorrelationType.ACTION_EXECUTION_GUID);
		addCorrelation(event, String.valueOf(operationId), EventCorrelationType.OPERATION_ID);
		addCorrelation(event, String.valueOf(nodeId), EventCorrelationType.NODE_ID);
        addCorrelation(event, parentEventGuid, EventCorrelationType.PARENT_EVENT_ID);
        addCorrelation(event, rsdGuid, EventCorrelationType.PARENT_RSD_ID);
        addCorrelation(event, incidentGuid, EventCorrelationType.INCIDENT_ID);

		Map map = new HashMap();
		putIfPresent(map, messages[3], String.valueOf(operationId));
		putIfPresent(map, messages[6], actionGuid);
		putIfPresent(map, messages[5], parentEventGuid);
        putIfPresent(map, messages[4], rsdGuid);
        putIfPresent(map, messages[1], incidentGuid);

		ConfigSource source = AgentConfiguration.getConfigSource();
		AgentEventSender sender = new AgentEventSender(event, binding, source);
		sender.send();

	}

	/**
	 * Only a null key is skipped. A null value is still stored, which HashMap permits.
	 */
	private static void putIfPresent(Map<String, String> map, String key, String value) {
		if (key != null) {
			map.put(key, value);
		}
	}

	/**
	 * A null correlation id is skipped so that the event carries only the identifiers that are
	 * known.
	 */
	private static void addCorrelation(AgentEventData event, String correlationID, EventCorrelationType type) {
		if (correlationID != null) {
			event.addCorrelationID(correlationID, type);
		}
	}

}
