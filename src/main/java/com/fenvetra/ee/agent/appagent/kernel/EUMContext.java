/*
 * Adapts the agent's metric-and-event reporter interface onto the kernel's AgentContext for
 * metrics and IEventReporter for events, and attaches snapshot data to the current transaction.
 * Both collaborators come in through the constructor. The only other state is a class-wide name
 * prefix, built once in the static initializer and prepended by the average, sum and observed
 * methods. Error and info events map onto postCustomEvent overloads, with the error variants
 * always passing true as the last argument.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.appdynamics.apm.appagent.api.DataScope;
import com.appdynamics.apm.appagent.api.IMetricAndEventReporter;
import com.fenvetra.ee.agent.appagent.kernel.spi.IEventReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.util.ConstantKeys;

import java.util.Map;
import java.util.Set;

public class EUMContext implements IMetricAndEventReporter {
    private static final String metricPrefix;
    private AgentContext metricService;
    private IEventReporter eventService;

    static {
        // XOR-decodes the metric name prefix
        char[] chars = "".toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
            case 0:
                key = 104;
                break;
            case 1:
                key = 82;
                break;
            case 2:
                key = 70;
                break;
            case 3:
                key = 22;
                break;
            default:
                key = 22;
                break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Built once during class initialization, so every instance and every call shares the same
        // prefix string.
        metricPrefix = new String(chars).intern();
    }

    public EUMContext(AgentContext metricReporter, IEventReporter eventReporter) {
        this.metricService = metricReporter;
        this.eventService = eventReporter;
    }

    public void reportAverageMetric(String metricName, long value) {
        // Names are formed by plain concatenation with metricPrefix. The three simple report
        // methods differ only in which AgentContext record method receives the value.
        metricService.recordAverage(metricPrefix + metricName, value);
    }

    public void reportSumMetric(String metricName, long value) {
        metricService.recordSum(metricPrefix + metricName, value);
    }

    public void reportObservedMetric(String metricName, long value) {
        metricService.recordObserved(metricPrefix + metricName, value);
    }

    public void reportMetric(String metricName, long value, String aggregatorType, String timeRollUp, String clusterRollUp) {
        // Unlike the simple report methods, the name is passed through without metricPrefix. Each
        // string argument is mapped to its enum constant through ConstantKeys.lookupEnum before
        // recording.
        MetricAggregatorType aggType = ConstantKeys.lookupEnum(MetricAggregatorType.class, aggregatorType);
        MetricTimeRollupType timeRollupType = ConstantKeys.lookupEnum(MetricTimeRollupType.class, timeRollUp);
        MetricClusterRollupType clusterRollupType = ConstantKeys.lookupEnum(MetricClusterRollupType.class, clusterRollUp);
        metricService.recordMetric(metricName, value, aggType, timeRollupType, clusterRollupType);
    }

    public void publishErrorEvent(String msg, Map<String, String> properties, boolean shouldCollapse) {
        // Error events pass true as the final postCustomEvent argument, while the info variants
        // below call the overloads without that flag.
        eventService.postCustomEvent(msg, properties, true);
    }

    public void publishErrorEvent(String msg, Map<String, String> properties, String groupID, boolean shouldCollapse) {
        eventService.postCustomEvent(msg, properties, groupID, true);
    }

    public void publishInfoEvent(String msg, Map<String, String> properties) {
        eventService.postCustomEvent(msg, properties);
    }

    public void publishInfoEvent(String msg, Map<String, String> properties, String groupID) {
        eventService.postCustomEvent(msg, properties, groupID);
    }

    public void publishEvent(String msg, String notificationSeverity, String eventType, Map<String, String> properties) {
        // Both strings are turned into controller enum constants, and postEvent receives them
        // along with the message and properties.
        NotificationSeverity severity = ConstantKeys.lookupEnum(NotificationSeverity.class, notificationSeverity);
        EventType type = ConstantKeys.lookupEnum(EventType.class, eventType);
        eventService.postEvent(msg, severity, type, properties);
    }

    public boolean addSnapshotData(String key, Object data, Set<DataScope> dataScopes) {
        // The transaction context is looked up through the transaction monitor on every call
        // rather than held in a field. When that lookup yields null, nothing is added.
        TransactionContext context = TransactionMonitorAgentService.getTransactionMonitor()
                                                        .initializeTransactionReporter()
                                                        .getTransactionContext();
        // Data is refused only when capture is disabled and the scopes are exactly {SNAPSHOTS}.
        // For example, with capture disabled, {SNAPSHOTS} returns false, but {SNAPSHOTS, another
        // scope} still reaches addData.
        if (context != null &&
                (!context.isCaptureDisabled() || dataScopes.size() != 1 || !dataScopes.contains(DataScope.SNAPSHOTS))) {
            return context.addData(key, data, dataScopes);
        } else {
            return false;
        }
    }
}
