/*
 * Keeps a cache from each diagnostic-data key to the id the controller assigned it, shared by all
 * register calls and cleared only by clear. register answers cached keys without a request and
 * puts every uncached item into one controller request. It then caches each id that comes back.
 * Keys answered without an id are returned as ignored but are not cached, so they are sent again
 * on the next call. Two register calls at the same time can both send the same uncached key,
 * because the check and the store are separate steps.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.AgentRuntime;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.util.Log4jAdapter;
import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;
import com.fenvetra.ee.rest.ControllerRequestException;
import com.fenvetra.ee.rest.RestRequestConfig;
import com.fenvetra.ee.rest.controller.request.ControllerRequest;
import com.fenvetra.ee.util.collections.ResultPair;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registers diagnostic data (errors, stack traces, ...) with the controller and keeps the id that
 * the controller gives each key; a key that the controller answers without an id is ignored.
 */
public class EntityMapper {

    /**
     * DATA names each item argument in the request; KEY and ID are the parameter names read back
     * from each answer argument.
     */
    static final String DATA = "diagnosticData";
    static final String KEY = "key";
    static final String ID = "id";

    private final IConfigurationChannel channel;
    /**
     * Holds only keys the controller answered with a non-empty id.
     */
    private final Map<String, Long> ids = new ConcurrentHashMap<String, Long>();

    public EntityMapper(IConfigurationChannel channel) {
        this.channel = channel;
    }

    /**
     * The ids of the data's keys, asking the controller for those not known yet, and the keys
     * that the controller ignores.
     */
    public ResultPair register(List<ApplicationDiagnosticData> data, Logger logger) {
        Map<String, Long> registered = new HashMap<String, Long>();
        List<String> ignored = new ArrayList<String>();
        AgentLogger log = new Log4jAdapter(logger);
        // Built before knowing whether any key is uncached; it is sent only when unknown is above
        // zero.
        ControllerRequest request = AgentRuntime.getInstance().createDiagnosticRegistrationRequest(
                channel.getControllerHost(), channel.getControllerPort(), channel.getMachineID(), log);
        request.setNodeId(channel.getNodeIDString());
        int unknown = 0;
        for (ApplicationDiagnosticData item : data) {
            // An uncached key that appears twice in data is added to the request twice.
            Long id = ids.get(item.getKey());
            if (id != null) {
                registered.put(item.getKey(), id);
                continue;
            }
            // Only key, name, description and type are sent, in that order; the item's properties,
            // entities and data are not. A null type is sent as the text "null".
            Map<String, String> params = new LinkedHashMap<String, String>();
            params.put(KEY, item.getKey());
            params.put("name", item.getName());
            params.put("description", item.getDescription());
            params.put("type", String.valueOf(item.getType()));
            request.addArgument(DATA, params);
            unknown++;
        }
        // Every key was cached, so no request is made and ignored stays empty.
        if (unknown == 0) {
            return new ResultPair(registered, ignored);
        }
        try {
            ControllerRequest answer = AgentRuntime.getInstance().executeRequest(request, log);
            for (RestRequestConfig argument : answer.getArguments()) {
                String key = argument.getParameters().get(KEY);
                String id = argument.getParameters().get(ID);
                // Example: answers {key=a, id=42} and {key=b, id=""} give registered a→42 and
                // ignored [b], and only a is cached.
                if (id == null || id.isEmpty()) {
                    ignored.add(key);
                } else {
                    ids.put(key, Long.valueOf(id));
                    registered.put(key, Long.valueOf(id));
                }
            }
        } catch (ControllerRequestException e) {
            // On failure the cached ids found before the request are still returned, with an empty
            // ignored list; the uncached keys appear in neither.
            logger.warn("Cannot register diagnostic data with the controller: " + e.getMessage());
        }
        return new ResultPair(registered, ignored);
    }

    /** Forgets the ids: the data is registered again. */
    public void clear() {
        ids.clear();
    }
}
