package com.fenvetra.ee.agent.appagent.services.derivedmetric;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.Metric;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricRegistry;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A metric computed from other values, as the agent XML defines it:
 * <pre>
 * &lt;metric name="Custom Metrics|Pool Free"&gt;
 *   &lt;subtract&gt;
 *     &lt;constant value="100"/&gt;
 *     &lt;metric name="Custom Metrics|Pool Used"/&gt;
 *   &lt;/subtract&gt;
 * &lt;/metric&gt;
 * </pre>
 * The operation is one of add, subtract, multiply and divide, applied from the first operand on.
 * An operand is a constant, or the sum of another registered metric (an advanced average metric).
 */
public class DerivedMetricDefinition {

    static final String NAME = "name";

    static final String CONSTANT = "constant";

    private final String operation;

    private final List<DerivedMetric> operands = new ArrayList<DerivedMetric>();

    private final Metric metric;

    public DerivedMetricDefinition(String operation, NodeList operandNodes, MetricRegistry metricRegistry, Element metricEl) {
        this.operation = operation;
        for (int i = 0; i < operandNodes.getLength(); i++) {
            Node node = operandNodes.item(i);
            if (node instanceof Element) {
                Element operand = (Element) node;
                operands.add(CONSTANT.equals(operand.getTagName())
                        ? new ConstantMetric(operand) : new AdvancedAverageMetric(operand, metricRegistry));
            }
        }
        this.metric = new Metric(metricEl.getAttribute(NAME), MetricAggregatorType.SUM, null, null, null);
    }

    public Metric getMetric() {
        return metric;
    }

    public double computeValue() {
        double value = operands.isEmpty() ? 0 : operands.get(0).getValue();
        for (int i = 1; i < operands.size(); i++) {
            double operand = operands.get(i).getValue();
            if ("add".equals(operation)) {
                value += operand;
            } else if ("subtract".equals(operation)) {
                value -= operand;
            } else if ("multiply".equals(operation)) {
                value *= operand;
            } else if ("divide".equals(operation)) {
                value /= operand;
            } else {
                throw new IllegalStateException("Unknown derived metric operation: " + operation);
            }
        }
        return value;
    }

    @Override
    public String toString() {
        return metric + " = " + operation + operands;
    }
}
