package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.util.org.apache.log4j.Logger;

import javax.management.ObjectName;
import java.lang.management.ManagementFactory;

/**
 * A part of the agent that shows its readings as an MBean on the platform MBean server, under
 * the domain of its package and the type that it names.
 */
public abstract class AgentService {
    protected AgentService(Logger logger) {
        try {
            ObjectName name = new ObjectName(getClass().getPackage().getName() + ":type=" + getMBeanTypeName());
            if (!ManagementFactory.getPlatformMBeanServer().isRegistered(name)) {
                ManagementFactory.getPlatformMBeanServer().registerMBean(this, name);
            }
        } catch (Exception e) {
            logger.warn("MBean " + getMBeanTypeName() + " not registered", e);
        }
    }

    protected abstract String getMBeanTypeName();
}
