package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.ee.agent.appagent.kernel.ConfigContext;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.Metric;
import com.fenvetra.ee.controller.api.dto.RawMetricValue;
import com.fenvetra.protocol.MetricNode;
import org.junit.Test;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The JVM's memory metrics as the JMX service's collector takes them from the platform MBeans into the agent's
 * metric registry, from which the metric reporter uploads them.
 */
public class JmxMemoryGcCollectorTest {

    @Test
    public void eachMemoryPoolIsReportedUnderItsOwnName() throws Exception {
        ConfigContext context = new ConfigContext(null, null);
        JmxMemoryGcCollector collector = new JmxMemoryGcCollector(context, new MetricNode("JVM"), new HashMap<String, String>(),
                new JvmMonitor(Files.createTempDirectory("jvm").toString()), null, false, new MetricFactory());

        collector.collectMetrics();

        Map<Metric, RawMetricValue> reported = context.getMetricRegistry().collect();
        for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
            boolean found = false;
            for (Metric metric : reported.keySet()) {
                found |= metric.getName().contains(pool.getName());
            }
            assertTrue(pool.getName() + " in " + reported, found);
        }
    }

    /** A pool whose maximum is undefined (-1) has no maximum reported, as the heap's. */
    @Test
    public void aPoolWithoutAMaximumHasNoMaximumReported() throws Exception {
        ConfigContext context = new ConfigContext(null, null);
        JmxMemoryGcCollector collector = new JmxMemoryGcCollector(context, new MetricNode("JVM"), new HashMap<String, String>(),
                new JvmMonitor(Files.createTempDirectory("jvm").toString()), null, false, new MetricFactory());

        collector.collectMetrics();

        Map<Metric, RawMetricValue> reported = context.getMetricRegistry().collect();
        boolean checked = false;
        for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
            if (pool.getUsage().getMax() != -1 || pool.getUsage().getUsed() < 1024 * 1024) {
                continue;
            }
            for (Map.Entry<Metric, RawMetricValue> metric : reported.entrySet()) {
                if (metric.getKey().getName().contains(pool.getName())) {
                    // the pool's values share one metric while their names are hidden: its used and committed MB remain
                    assertFalse(pool.getName() + " " + metric.getValue(), metric.getValue().toString().contains(" min 0 "));
                    checked = true;
                }
            }
        }
        assertTrue("a pool without a maximum in " + ManagementFactory.getMemoryPoolMXBeans(), checked);
    }
}
