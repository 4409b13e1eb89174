/*
 * Drives one AppAgentMetricReporter through two reports with a dynamic-proxy IConfigurationChannel
 * whose isInitialized answer follows the test's own initialized field. The node can therefore turn
 * configured mid-test without a new channel or reporter. The reports go to a ControllerStandIn
 * whose printed text is captured in a byte stream and searched for the metric name and the node
 * id.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.Metric;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.agent.util.Log4jAdapter;
import com.fenvetra.stubs.controller.ControllerStandIn;
import com.fenvetra.util.org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The kernel's metric reporter sends the values of its registry to the controller once the node's
 * configuration has arrived, and drops them while it has not.
 */
public class AppAgentMetricReporterTest {
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final ControllerStandIn controller = new ControllerStandIn(new PrintStream(printed, true));
    /**
     * Read on every isInitialized call through the proxy, so setting it to true before the second
     * report is all that changes the reporter's view.
     */
    private boolean initialized;

    @After
    public void stopController() {
        controller.stop();
    }

    private IConfigurationChannel channel() {
        return (IConfigurationChannel) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IConfigurationChannel.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "isInitialized": return initialized;
                        case "isStopReportingData": return false;
                        case "getMachineID": return "7";
                        case "getNodeIDString": return "3";
                        // Every other channel method answers null, so the reporter must not depend
                        // on any of them for these reports.
                        default: return null;
                    }
                });
    }

    @Test
    public void metricValuesReachTheControllerOnceTheNodeIsConfigured() throws Exception {
        int port = controller.start(0);
        AppAgentMetricReporter reporter = new AppAgentMetricReporter(channel(),
                new Log4jAdapter(Logger.getLogger(getClass())), 60, null, null);
        reporter.setTarget("localhost", port);
        Metric calls = new Metric("Calls per Minute", MetricAggregatorType.SUM, null, null, null);

        reporter.getMetricRegistry().registerMetric(calls).addSample(4);
        reporter.report();
        // While the channel is not initialized, report sends nothing, so the sample of 4 never
        // reaches the controller.
        assertFalse(printed.toString(), printed.toString().contains("metrics received"));

        initialized = true;
        reporter.getMetricRegistry().registerMetric(calls).addSample(5);
        reporter.report();
        // Only the second report is checked for content: the metric's name shows it was sent, and
        // nodeId=3 is the value the proxy gives for getNodeIDString.
        assertTrue(printed.toString(), printed.toString().contains("Calls per Minute="));
        assertTrue(printed.toString(), printed.toString().contains("nodeId=3"));
    }
}
