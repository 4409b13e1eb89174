package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.appagent.kernel.spi.data.ServiceDescriptor;

import java.util.Collection;
import java.util.Set;

/**
 * The services named in the agent XML file: each one's descriptor, and which are enabled or disabled.
 */
public interface ServiceDescriptors {
    ServiceDescriptor getDescriptor(String name);

    /** @return the names of the enabled services, to start */
    Collection<String> getServices();

    Set<String> getAvailableServices();

    Set<String> getDisabledServices();
}
