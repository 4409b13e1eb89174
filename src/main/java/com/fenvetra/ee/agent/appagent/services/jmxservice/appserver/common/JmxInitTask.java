package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.util.javaspecific.CleanupHook;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServer;

/**
 * Rediscovers the MBean servers of the JVM for the JMX rules, leaving out the domains that the
 * node properties exclude.
 */
public class JmxInitTask implements CleanupHook {
    /** MBean domains whose servers are not collected. */
    public static volatile List<String> excludedDomains = Collections.emptyList();

    private final JmxService monitor;

    public JmxInitTask(JmxService monitor) {
        this.monitor = monitor;
    }

    public void run() {
        monitor.refreshMetrics();
        Map<String, Set<MBeanServer>> servers = monitor.getRuleRegistry().getMbeanServersByDomain();
        if (servers != null) {
            servers.keySet().removeAll(excludedDomains);
        }
    }
}
