package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.DiscoveryNotifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Listens to a custom activity's rule that matches a class and its subtypes: once such a class is
 * found, the loaded classes that extend or implement it are instrumented again, so that the activity's
 * bindings apply to them too.
 */
public class ClassMatchListener implements DiscoveryNotifier.Listener {

    private final EUMContext context;

    public ClassMatchListener(EUMContext context) {
        this.context = context;
    }

    public void onEndpointsChanged(String key, Set<String> classNames) {
        AgentContext registry = EUMContext.getRegistry(context);
        if (registry == null || !registry.isRetransformSupported()) {
            return;
        }
        List<String> subtypes = new ArrayList<String>();
        for (String className : classNames) {
            for (Class<?> loaded : registry.getMatchingClasses(className.replace('/', '.'))) {
                subtypes.add(loaded.getName());
            }
        }
        if (!subtypes.isEmpty()) {
            registry.retransform(subtypes.toArray(new String[subtypes.size()]));
        }
    }
}
