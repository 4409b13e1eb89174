package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentBinding;
import com.fenvetra.ee.agent.appagent.kernel.spi.ComponentRegistry;
import com.fenvetra.ee.agent.appagent.kernel.spi.WarningRegistry;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.util.spi.Scheduler;

import java.lang.instrument.Instrumentation;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The context the kernel gives each service: the agent host, the JVM's instrumentation, the
 * started services and the kernel's own components, found by type.
 */
public class ServiceContext implements AgentBinding {
    private final ComponentRegistry registry;
    private final Instrumentation instrumentation;
    private final OperationCall agentHost;
    private final List<Object> components = new CopyOnWriteArrayList<Object>();
    private volatile WarningRegistry warningRegistry;

    public ServiceContext(ComponentRegistry registry, Instrumentation instrumentation, OperationCall agentHost) {
        this.registry = registry;
        this.instrumentation = instrumentation;
        this.agentHost = agentHost;
    }

    public void registerComponent(Object component) {
        components.add(component);
    }

    /** The warnings given once, sent through the event service of the kernel's event reporter. */
    public synchronized WarningRegistry getWarningRegistry() {
        if (warningRegistry == null) {
            EventReporter reporter = getCommonServicesProvider();
            warningRegistry = new WarningRegistry(reporter == null ? null : reporter.getEventService());
        }
        return warningRegistry;
    }

    public OperationCall getKernel() {
        return agentHost;
    }

    public Instrumentation getInstrumentation() {
        return instrumentation;
    }

    /**
     * @return the kernel component or the started service that is of that type, or null
     */
    public <T> T getService(Class<T> serviceClass) {
        for (Object component : components) {
            if (serviceClass.isInstance(component)) {
                return serviceClass.cast(component);
            }
        }
        Object service = registry.getComponentByType(serviceClass);
        return service == null ? null : serviceClass.cast(service);
    }

    /**
     * @return the scheduler that the services share
     */
    public Scheduler getSharedContext() {
        return AgentConfiguration.getScheduler();
    }

    @Override
    public Scheduler getScheduler() {
        return getSharedContext();
    }
}
