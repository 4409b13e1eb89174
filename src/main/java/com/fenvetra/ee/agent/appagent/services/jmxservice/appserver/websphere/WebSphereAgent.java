package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere;

import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JmxMetricRuleRegistry;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.MBeanMetricTarget;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.MetricAttribute;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.MetricHandler;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.MBeanServer;

/**
 * Collects the rules that read the app server's statistics: each rule attribute is handed, for each MBean
 * server of the rule's domain, to that server's {@link WebSphereMBeanCollector}, which walks the stats tree.
 */
public class WebSphereAgent {
    private final MetricHandler handler;
    private final JmxMetricRuleRegistry registry;
    private final Map<MBeanServer, WebSphereMBeanCollector> collectors = new ConcurrentHashMap<MBeanServer, WebSphereMBeanCollector>();

    public WebSphereAgent(MetricHandler handler, JmxMetricRuleRegistry registry) {
        this.handler = handler;
        this.registry = registry;
    }

    public void collectStats(MBeanMetricTarget target) throws Exception {
        Set<MBeanServer> servers = registry.getMbeanServersByDomain().get(target.getDomain());
        if (servers == null) {
            return;
        }
        for (MBeanServer server : servers) {
            WebSphereMBeanCollector collector = collectors.get(server);
            if (collector == null) {
                collector = new WebSphereMBeanCollector(server, handler);
                collectors.put(server, collector);
            }
            for (MetricAttribute attribute : target.getAttributes()) {
                if (!attribute.isDisabled()) {
                    collector.dispatchQuery(target.getObjectName(), target, attribute);
                }
            }
        }
    }

    /** The performance (PMI) MBean is read through the same stats tree. */
    public void collectPmi(MBeanMetricTarget target) throws Exception {
        collectStats(target);
    }
}
