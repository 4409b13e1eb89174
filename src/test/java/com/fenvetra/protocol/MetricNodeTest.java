/*
 * Checks that metric nodes join name segments and key:value properties with | into a path, and
 * that children and copies leave their parent's path unchanged. It also checks that a handle or
 * name appends its metric after the node's path.
 */
package com.fenvetra.protocol;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class MetricNodeTest {

    @Test
    public void segmentsAndPropertiesJoinIntoAPath() {
        MetricNode node = new MetricNode(MetricScope.EXIT);
        // addSegment, add, addProperty and put chain on the same node, and each adds one part in
        // call order.
        node.addSegment("BTM").add("Backends").addProperty("Component", "7").put("Exit", "JDBC");
        assertEquals("BTM|Backends|Component:7|Exit:JDBC", node.getPath());
        assertEquals("BTM|Backends|Component:7|Exit:JDBC|Calls per Minute",
                new MetricHandle(node, "Calls per Minute").getMetricName());
    }

    @Test
    public void childrenAndCopiesDoNotChangeTheParent() {
        MetricNode root = new MetricNode("JVM");
        MetricNode child = root.createChild();
        child.setName("Threads");
        MetricNode copy = root.copy();
        copy.addKeyValue("Type", "Heap");
        assertEquals("JVM", root.getPath());
        assertEquals("JVM|Threads", child.getPath());
        assertEquals("JVM|Type:Heap", copy.getPath());
        // A node with a null name adds nothing to the path, so the metric path is just the metric.
        assertEquals("Count", new MetricHandle(new MetricNode((String) null), "Count").getMetricPath());
    }

    @Test
    public void pathStyleNodeTakesAttributes() {
        MetricPath path = new MetricPath(MetricPathStyle.DEFAULT);
        path.setName("Counters");
        path.setAttribute("Delay", "5");
        // Unlike a MetricNode, the attribute comes before the name in the path even though it was
        // set after it.
        assertEquals("Delay:5|Counters", path.getPath());
        assertEquals("Delay:5|Counters|Hits", new MetricName(path, "Hits").getMetricName());
    }
}
