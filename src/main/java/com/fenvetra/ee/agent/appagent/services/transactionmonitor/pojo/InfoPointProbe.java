package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.Interceptor;
import com.fenvetra.ee.controller.api.dto.InfoPointMetricDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataMatchCondition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;

import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;

/**
 * One configured information point: the method it is bound to, its conditions and metrics, and
 * the aggregators that its calls feed. Probes are equal when their ids are; the aggregators are
 * dropped when the agent's life cycle changes or the probe is removed, and made anew on use.
 */
public class InfoPointProbe implements Interceptor, Observer {
    private final String id;
    private volatile String name;
    private volatile POJOMethodDefinition methodDefinition;
    private volatile InfoPointMetricDefinition[] metricDefinitions = new InfoPointMetricDefinition[0];
    private volatile MetricAggregationSet aggregationSet;

    public InfoPointProbe(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setMethodDefinition(POJOMethodDefinition methodDefinition) {
        this.methodDefinition = methodDefinition;
    }

    public InfoPointMetricDefinition[] getMetricDefinitions() {
        return metricDefinitions;
    }

    public void setMetricDefinitions(InfoPointMetricDefinition[] metricDefinitions) {
        this.metricDefinitions = metricDefinitions == null ? new InfoPointMetricDefinition[0] : metricDefinitions;
    }

    /** The conditions on the call's data that a call must meet to count. */
    public MethodInvocationDataMatchCondition[] getMatchCondition() {
        return methodDefinition == null ? null : methodDefinition.getMatchConditions();
    }

    /** What a snapshot records for a call of this information point: its name. */
    public String getTransactionData() {
        return name;
    }

    public MetricAggregationSet getAggregationSet() {
        return aggregationSet;
    }

    public void setAggregationSet(MetricAggregationSet aggregationSet) {
        this.aggregationSet = aggregationSet;
    }

    /** True when the other probe selects other methods, so that its instrumentation must be redone. */
    public boolean requiresReinstall(InfoPointProbe other) {
        POJOMethodDefinition mine = methodDefinition;
        POJOMethodDefinition theirs = other.methodDefinition;
        if (mine == null || theirs == null) {
            return mine != theirs;
        }
        return !eq(mine.getClassName(), theirs.getClassName()) || !eq(mine.getMethodName(), theirs.getMethodName())
                || mine.getMatchType() != theirs.getMatchType() || mine.isMatchNoArgsOnly() != theirs.isMatchNoArgsOnly()
                || !Arrays.equals(mine.getMethodParameterTypes(), theirs.getMethodParameterTypes());
    }

    /** Takes the name, conditions and metrics of a probe on the same methods. */
    public void updateFrom(InfoPointProbe other) {
        this.name = other.name;
        this.methodDefinition = other.methodDefinition;
        this.metricDefinitions = other.metricDefinitions;
        this.aggregationSet = null;
    }

    public void deactivate() {
        this.aggregationSet = null;
    }

    public void update(Observable lifeCycle, Object event) {
        this.aggregationSet = null;
    }

    private static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public boolean equals(Object o) {
        return o instanceof InfoPointProbe && eq(id, ((InfoPointProbe) o).id);
    }

    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    public String toString() {
        return "InfoPointProbe[" + id + ", " + name + "]";
    }
}
