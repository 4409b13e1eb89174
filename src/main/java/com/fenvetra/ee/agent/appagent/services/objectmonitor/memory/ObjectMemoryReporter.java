/*
 * Implements MemoryReporter by holding collectors keyed by id and turning each memory summary into
 * an object-content-summary event. reportSummary copies the summary's name, attributes and details
 * into an ObjectSummaryDto and has the event publisher convert it to a detail map. It wraps that
 * map with the current time, INFO severity, the summary text and the summary id, tags the event
 * with the id for correlation, and sends it through CommonServices.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.commonservices.CommonServices;
import com.fenvetra.ee.controller.api.constants.EventCorrelationType;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.ObjectSummaryDto;
import com.fenvetra.ee.events.EventManager;
import com.fenvetra.ee.events.EventPublisher;
import com.fenvetra.ee.events.ObjectContentSummaryEventData;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.memory.MemoryCollector;
import com.fenvetra.ee.util.memory.MemoryReporter;
import com.fenvetra.ee.util.memory.MemorySummary;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

public class ObjectMemoryReporter implements MemoryReporter
{
    private static final Logger logger = Logger.getLogger(decode(""));

    /**
     * The services object that the built event is published through.
     */
    private CommonServices eventSender;
    
    /**
     * Obtained from the EventManager singleton when the reporter is created; used only to build
     * the detail map.
     */
    private EventPublisher eventPublisher = EventManager.getInstance().getEventPublisher();

    /**
     * A ConcurrentHashMap allows concurrent adds; it rejects null keys and values.
     */
    private final Map<Long, MemoryCollector> collectors = new java.util.concurrent.ConcurrentHashMap<Long, MemoryCollector>();

    public ObjectMemoryReporter(CommonServices eventSender) {
        this.eventSender = eventSender;
    }

    // Strings are stored XOR-encoded
    private static String decode(String value) {
        // Same position-cycled XOR scheme as the task classes, with its own five keys.
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 51;
                    break;
                case 1:
                    key = 46;
                    break;
                case 2:
                    key = 40;
                    break;
                case 3:
                    key = 80;
                    break;
                default:
                    key = 69;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    @Override
    public void add(MemoryCollector collector) {
        // A collector with an id already present replaces the earlier one.
        collectors.put(collector.getId(), collector);
    }

    @Override
    public void reportSummary(MemorySummary summary) {
        ObjectSummaryDto objSummary = new ObjectSummaryDto();
        objSummary.setName(summary.getName());
        objSummary.setAttributes(NameValuePair.convertMap(summary.getAttributes()));
        objSummary.setDetails(summary.getDetails());
        
        Map publishMap = eventPublisher.toDetailMap(objSummary);
        
        // The event carries the detail map, the summary's toString text and its id.
        ObjectContentSummaryEventData eventData = new ObjectContentSummaryEventData(Clock.now(), NotificationSeverity.INFO, EventType.OBJECT_CONTENT_SUMMARY,publishMap,
                                                                                    summary.toString(),summary.getId());
        // The correlation id is the id in decimal form; for example, id 42 becomes "42", added
        // with type ADD_ID.
        eventData.addCorrelationID(String.valueOf(summary.getId()), EventCorrelationType.ADD_ID);
        
        // Publishing happens synchronously within reportSummary.
        eventSender.publishEvent(eventData);
    }
}
