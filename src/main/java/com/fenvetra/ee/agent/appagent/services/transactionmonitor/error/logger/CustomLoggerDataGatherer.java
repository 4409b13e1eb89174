package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.Interceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodDescriptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.SnapshotHook;
import com.fenvetra.ee.controller.api.dto.CustomLoggerDefinition;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The custom logger definition that a binding carries for {@link CustomLoggerInvocation}: told of each
 * method instrumented for it, it keeps the definition under the site id that the method's calls pass.
 */
public class CustomLoggerDataGatherer implements Interceptor, SnapshotHook {

    private static final Map<Integer, CustomLoggerDefinition> definitionsBySite = new ConcurrentHashMap<Integer, CustomLoggerDefinition>();

    private final CustomLoggerDefinition definition;

    public CustomLoggerDataGatherer(CustomLoggerDefinition definition) {
        this.definition = definition;
    }

    public void recordEvent(InterceptorBinding binding, String className, MethodDescriptor method, int siteId) {
        definitionsBySite.put(siteId, definition);
    }

    static CustomLoggerDefinition forSite(int siteId) {
        return definitionsBySite.get(siteId);
    }
}
