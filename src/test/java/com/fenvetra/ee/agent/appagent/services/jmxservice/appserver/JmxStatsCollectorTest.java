/*
 * Registers one standard MBean on the platform server and reads its attributes through the JMX
 * rule path. The rule goes into a controller answer, and that answer is parsed into the rule
 * registry. The stats collector then runs, and values reach this test through its own metric
 * handler, which records them in a map. The Before and After methods add and remove the same
 * ObjectName, so each test finds exactly one matching MBean. The first test shows that only the
 * rule's numeric attribute is reported, and only once the collector's minute-long lookup comes
 * due. The second shows that a rule disabled in the answer reports nothing over the same span.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver;

import com.fenvetra.ee.agent.appagent.services.jmxservice.JmxConfig;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JmxMetricRuleRegistry;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.MetricAttribute;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.MetricHandler;
import com.fenvetra.ee.rest.controller.request.ControllerRequest;
import com.fenvetra.ee.rest.controller.request.RestRequest2;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.protocol.MetricHandle;
import com.fenvetra.protocol.MetricNode;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.lang.management.ManagementFactory;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The JMX metric rules of the controller's configuration answer, applied by the rule registry and collected by the
 * stats collector from the MBeans they match.
 */
public class JmxStatsCollectorTest {
    /**
     * The interface's name is the implementing class's name plus "MBean", so Pool registers as a
     * JMX standard MBean with the read-only attributes Active and State.
     */
    public interface PoolMBean {
        int getActive();

        String getState();
    }

    /**
     * Fixed values let the test assert the reported 12; State returns a String, so it is the
     * attribute that must not be reported.
     */
    public static class Pool implements PoolMBean {
        public int getActive() {
            return 12;
        }

        public String getState() {
            return "running";
        }
    }

    private final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    private final Scheduler scheduler = new Scheduler("jmx-test", 1);
    /**
     * Maps each metric name to the last value reported under it, in arrival order; a repeated name
     * overwrites its value rather than adding an entry.
     */
    private final Map<String, Long> reported = new LinkedHashMap<String, Long>();
    /**
     * The handle's node is "path|instance" and its name is the metric name given, so the map keys
     * are the names the rule produces; removals are ignored.
     */
    private final MetricHandler handler = new MetricHandler() {
        public MetricHandle getMetricHandle(String path, String instance, String metricName, MetricAttribute attribute) {
            return new MetricHandle(new MetricNode(path + "|" + instance), metricName);
        }

        public void report(MetricHandle handle, MetricAttribute attribute, long value) {
            reported.put(handle.getMetricName(), value);
        }

        public void removeAttribute(MetricAttribute attribute) {
        }
    };

    @Before
    public void register() throws Exception {
        // The domain matches the key of the servers map built in registryWith, and type=Pool
        // matches the rules' pattern.
        server.registerMBean(new Pool(), new ObjectName("com.fenvetra.test:type=Pool,name=db"));
    }

    @After
    public void unregister() throws Exception {
        // Without this, the next test's registration of the same name would throw
        // InstanceAlreadyExistsException.
        server.unregisterMBean(new ObjectName("com.fenvetra.test:type=Pool,name=db"));
    }

    private JmxMetricRuleRegistry registryWith(Map<String, String> rule) {
        // The answer carries the rule as its JMX metric rule argument; RestRequest2.read parses
        // it, and the parsed rules are handed to the registry.
        ControllerRequest answer = new ControllerRequest("localhost", 0, "/config", null);
        answer.addArgument(RestRequest2.JMX_METRIC_RULE, rule);
        // Only the platform server is searched, and only for the test domain.
        Map<String, Set<MBeanServer>> servers = Collections.singletonMap("com.fenvetra.test", Collections.singleton(server));
        JmxMetricRuleRegistry registry = new JmxMetricRuleRegistry(servers, handler);
        registry.updateRules(RestRequest2.read(answer, null).getJmxMetricRules());
        return registry;
    }

    /**
     * Every rule gets the category "Pools", which the first test expects as the prefix of the
     * reported name.
     */
    private static Map<String, String> rule(String id, String pattern, String attributes) {
        Map<String, String> rule = new LinkedHashMap<String, String>();
        rule.put("id", id);
        rule.put("mbeanPattern", pattern);
        rule.put("metricCategory", "Pools");
        rule.put("attributes", attributes);
        return rule;
    }

    @Test
    public void aRuleOfTheAnswerReportsTheNumericAttributesOfTheMatchingMBeans() {
        // "Active=Active Connections" reports Active under the name Active Connections; State is
        // listed with no new name.
        JmxMetricRuleRegistry registry = registryWith(rule("5", "com.fenvetra.test:type=Pool,*", "Active=Active Connections,State"));
        assertEquals(1, registry.getActiveRules().size());

        JmxStatsCollector collector = new JmxStatsCollector(handler, registry, scheduler);
        // an attribute not found yet is looked for once a minute: at the sixth collection of 10 s
        for (int i = 0; i < 60 / JmxConfig.intervalSeconds - 1; i++) {
            collector.collect();
        }
        assertTrue(reported.toString(), reported.isEmpty());
        // This sixth collection is the first one allowed to report.
        collector.collect();

        assertEquals(1, reported.size());
        String name = reported.keySet().iterator().next();
        assertTrue(name, name.startsWith("Pools|") && name.endsWith("Active Connections"));
        assertEquals(Long.valueOf(12), reported.get(name));
    }

    @Test
    public void aDisabledRuleCollectsNothing() {
        Map<String, String> rule = rule("6", "com.fenvetra.test:type=Pool,*", "Active");
        rule.put("enabled", "false");
        JmxStatsCollector collector = new JmxStatsCollector(handler, registryWith(rule), scheduler);
        // Runs a full minute of collections, 6 at 10 s, so an enabled rule would have reported by
        // the end.
        for (int i = 0; i < 60 / JmxConfig.intervalSeconds; i++) {
            collector.collect();
        }
        assertTrue(reported.toString(), reported.isEmpty());
    }
}
