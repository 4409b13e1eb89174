package com.fenvetra.ee.agent.appagent.kernel.spi;

import javax.management.ObjectName;

/**
 * Registers the MBeans of dynamic services, retrying those that cannot be registered yet.
 */
public interface ServiceMBeanHost {
    /** @return the name the MBean is registered under */
    ObjectName registerMBean(IDynamicMBeanBase dynamicMBean, ObjectName objName, DynamicService dynamicService);

    void deregisterMBean(ObjectName objName);
}
