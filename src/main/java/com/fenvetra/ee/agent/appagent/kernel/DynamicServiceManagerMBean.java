package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.IDynamicMBeanBase;

/**
 * The management interface of the {@link DynamicServiceManager}: whether it polls its folders, which folder
 * it polls, the dynamic services it started and their MBeans.
 */
public interface DynamicServiceManagerMBean extends IDynamicMBeanBase {
    boolean isEnabled();

    void setEnabled(boolean enable);

    String getExternalServiceDirectory();

    void setExternalServiceDirectory(String dir);

    String getRegisteredDynamicServices();

    String getDynamicServiceMBeanObjectNames();

    String[] getMBeanServerDomainNames();

    void activateService(String serviceName);

    void deactivateService(String serviceName);
}
