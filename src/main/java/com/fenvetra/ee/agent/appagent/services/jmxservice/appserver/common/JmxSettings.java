/*
 * Reports JMX rule values through gauges registered lazily: the first report of a metric name
 * registers it with the agent context using that attribute's aggregation, rollup and hole-handling
 * types, and later reports reuse the cached gauge. The attribute behind each registration is
 * remembered by name, so removeAttribute can drop every gauge it created, after which a new report
 * of that name registers again.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.agent.appagent.kernel.AgentContext;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricGauge;
import com.fenvetra.protocol.MetricHandle;
import com.fenvetra.protocol.MetricNode;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registers the metrics of the JMX rules with the agent, once each, with the aggregation and
 * rollups that each rule's attribute defines, and reports their values.
 */
public class JmxSettings implements MetricHandler {

    private static final Logger LOG = Logger.getLogger(JmxSettings.class);

    /** Pause between two MBean queries of one collection. */
    public static volatile int pollIntervalMs = 500;

    private final AgentContext context;

    private final Map<String, MetricGauge> gauges = new ConcurrentHashMap<String, MetricGauge>();

    private final Map<String, MetricAttribute> attributes = new ConcurrentHashMap<String, MetricAttribute>();

    public JmxSettings(AgentContext context) {
        this.context = context;
    }

    public MetricHandle getMetricHandle(String path, String instance, String metricName, MetricAttribute attribute) {
        MetricNode node = new MetricNode(path);
        // A null or empty instance leaves the node at the given path; any other instance is added
        // as one more segment below it.
        if (instance != null && instance.length() > 0) {
            node.addSegment(instance);
        }
        return new MetricHandle(node, metricName);
    }

    public void report(MetricHandle handle, MetricAttribute attribute, long value) {
        String name = handle.getMetricName();
        MetricGauge gauge = gauges.get(name);
        if (gauge == null) {
            try {
                gauge = context.registerMetric(name, attribute.getAggregatorType(), attribute.getTimeRollupType(),
                        attribute.getClusterRollupType(), attribute.getHoleHandlingType());
            } catch (Exception e) {
                LOG.warn(name, e);
                // A failed registration is logged and the value dropped; nothing is cached, so the
                // next report of that name tries to register again.
                return;
            }
            gauges.put(name, gauge);
            attributes.put(name, attribute);
        }
        gauge.report(value);
    }

    public void removeAttribute(MetricAttribute attribute) {
        for (Iterator<Map.Entry<String, MetricAttribute>> it = attributes.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, MetricAttribute> entry = it.next();
            // Compares by identity, so only the attribute instance that was passed to report
            // matches, not an equal copy.
            if (entry.getValue() == attribute) {
                gauges.remove(entry.getKey());
                it.remove();
            }
        }
    }
}
