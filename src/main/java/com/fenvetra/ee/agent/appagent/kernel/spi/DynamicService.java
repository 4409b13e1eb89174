package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * A service that the dynamic service manager finds in a folder of its own and starts while the agent
 * runs; it may register MBeans through the host it is handed.
 */
public interface DynamicService extends Service {
    void setMBeanHost(ServiceMBeanHost host);
}
