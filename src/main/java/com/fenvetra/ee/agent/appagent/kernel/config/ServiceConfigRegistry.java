package com.fenvetra.ee.agent.appagent.kernel.config;

import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceDescriptors;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.AgentConfigData;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigDataSource;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ServiceDescriptor;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The services of the agent XML file's service template, enabled and disabled, in file order.
 * Of a service element: the class-match text names the service class, the base-classes text its
 * parent jar and the type text its dependency jar; the match set lists the services it requires
 * and the exclude set those it uses when present.
 */
public class ServiceConfigRegistry implements ServiceDescriptors {
    private final Map<String, ServiceDescriptor> enabled = new LinkedHashMap<String, ServiceDescriptor>();
    private final Map<String, ServiceDescriptor> disabled = new LinkedHashMap<String, ServiceDescriptor>();

    public void registerEnabled(String name, String className, Set<String> required, Set<String> optional,
                                Map<String, String> properties, String parentJar, String dependencyJar,
                                ConfigDataSource data) {
        disabled.remove(name);
        enabled.put(name, new ServiceDescriptor(new AgentConfigData(name, className, parentJar, dependencyJar,
                required, optional, properties, data)));
    }

    public void registerDisabled(String name, String className, Set<String> required, Set<String> optional,
                                 Map<String, String> properties, String parentJar, String dependencyJar,
                                 ConfigDataSource data) {
        enabled.remove(name);
        disabled.put(name, new ServiceDescriptor(new AgentConfigData(name, className, parentJar, dependencyJar,
                required, optional, properties, data)));
    }

    public AgentConfigData getServiceConfig(String name) {
        ServiceDescriptor descriptor = getDescriptor(name);
        return descriptor == null ? null : descriptor.getConfig();
    }

    public ServiceDescriptor getDescriptor(String name) {
        ServiceDescriptor descriptor = enabled.get(name);
        return descriptor != null ? descriptor : disabled.get(name);
    }

    public Collection<String> getServices() {
        return enabled.keySet();
    }

    public Set<String> getAvailableServices() {
        Set<String> all = new LinkedHashSet<String>(enabled.keySet());
        all.addAll(disabled.keySet());
        return all;
    }

    public Set<String> getDisabledServices() {
        return disabled.keySet();
    }
}
