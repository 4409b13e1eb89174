/*
 * Called at the end of JmxStatsCollector passes, walks the managed object map it was given. For
 * each object whose limit is reached, it publishes an ERROR event of type RESOURCE_POOL_LIMIT
 * through the transaction monitor's event service. Any error during the walk is caught and logged
 * through the collector's logger, so reporting never breaks the collection pass that called it.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver;

import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.ManagedObjectKey;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.statistics.AManagedObject;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

class ResourcePoolReporter {
    /**
     * The map itself is kept, not a copy, so objects added to it later are seen on the next
     * report.
     */
    private final Map<ManagedObjectKey, AManagedObject> managedObjects;
    final JmxStatsCollector owner;
    /**
     * Index 0 is the error message for a failed walk; index 1 is the prefix of the debug line for
     * each published event.
     */
    private static final String[] strings = new String[] {decode(""), decode("")};

    public ResourcePoolReporter(final JmxStatsCollector collector, final Map managedObjects) {
        this.owner = collector;
        this.managedObjects = managedObjects;
    }

    public void reportPoolLimits() {
        final boolean altFlow = AgentFlags.altFlow;
        if (this.managedObjects.size() == 0) {
            return;
        }

        try {
            Iterator iterator = this.managedObjects.keySet().iterator();

            while (iterator.hasNext()) {
                final ManagedObjectKey key = (ManagedObjectKey) iterator.next();
                final String name = key.getName();
                final AManagedObject managedObject = this.managedObjects.get(key);
                // Each call publishes a new event for every object still over its limit; no record
                // of earlier events is kept here.
                if (managedObject.isLimitReached()) {
                    final String limitMsg = managedObject.getLimitMessage(name);
                    final AgentEventData eventData = new AgentEventData(System.currentTimeMillis(),
                            NotificationSeverity.ERROR, EventType.RESOURCE_POOL_LIMIT, null, limitMsg);

                    // A random GUID gives each event its own identity.
                    eventData.setGuid(UUID.randomUUID().toString());
                    TransactionMonitorAgentService.getInstance().getEventService().publishEvent(eventData);
                    if (JmxStatsCollector.getLogger().isDebugEnabled()) {
                        JmxStatsCollector.getLogger().debug(strings[1] + limitMsg);
                    }
                }

                if (altFlow) {
                    break;
                }
            }
        } catch (Throwable error) {
            // Catching Throwable keeps a failing event service or map access from escaping into
            // the collector's finally block.
            JmxStatsCollector.getLogger().error(strings[0], error);
        }

    }

    // XORs each character with a repeating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 124;
                    break;
                case 1:
                    key = 36;
                    break;
                case 2:
                    key = 55;
                    break;
                case 3:
                    key = 48;
                    break;
                default:
                    key = 5;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
