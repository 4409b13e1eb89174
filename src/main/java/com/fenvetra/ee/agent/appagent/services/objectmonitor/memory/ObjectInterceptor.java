package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.Interceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ObjectDataTransformer;
import com.fenvetra.ee.util.memory.MemoryCollector;

/**
 * What a binding at an instrumented site carries for the objects it hands to the object monitor:
 * how the object's name is taken from it, the identifier of the configuration that chose it, and
 * the collector of its memory summaries.
 */
public class ObjectInterceptor implements Interceptor {
    private final ObjectDataTransformer transformer;
    private final String identifier;
    private final MemoryCollector collector;

    public ObjectInterceptor(ObjectDataTransformer transformer, String identifier, MemoryCollector collector) {
        this.transformer = transformer;
        this.identifier = identifier;
        this.collector = collector;
    }

    public ObjectDataTransformer getTransformer() {
        return transformer;
    }

    public String getIdentifier() {
        return identifier;
    }

    public MemoryCollector getCollector() {
        return collector;
    }
}
