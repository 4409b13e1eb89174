package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.commonservices.metricgeneration.AbstractMetricReporter;

import java.util.Collection;
import java.util.Map;
import java.util.Observer;

/**
 * Starts the agent's services in the order of their dependencies and switches them on and off.
 */
public interface LifeCycleManager {
    void startServices(Collection<String> names) throws ServiceStartException;

    void notifyAllServicesStarted();

    void enableServices();

    void disableServices();

    AgentBinding getServiceContext();

    AbstractMetricReporter getMetricService();

    /** @return the kernel's runtime services, with the common services of its event reporter */
    AgentKernel getCommonServices();

    void addListener(Observer listener);

    void addObserver(Observer observer);

    void removeListener(Observer listener);

    Map<String, Service> getStartedServices();

    void removeService(String serviceName);

    void reset();
}
