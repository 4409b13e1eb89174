/*
 * Holds one JMX attribute definition together with the state gathered while collecting it. That
 * state covers the metrics it feeds, the profiles observing it, the MBean names registered or
 * excluded for it, and flags for collection, activity, disabling and not-yet-found. The
 * aggregation, time rollup, cluster rollup and hole-handling getters read the definition's strings
 * each call and fall back to fixed defaults when they are empty. Only the excluded-name set is
 * locked. The disabled, not-found and null-count fields are volatile; the rest are plain fields.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.Metric;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.ee.controller.api.dto.jmx.JMXAttributeDefinition;
import com.fenvetra.ee.util.ConstantKeys;
import com.fenvetra.ee.util.string.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.ObjectName;

public class MetricAttribute {
    /**
     * Set only by the constructor; each derived getter reads through it.
     */
    private JMXAttributeDefinition definition;
    /**
     * Used as a set of metrics: putAttribute stores the shared lock object as every value, and
     * setAttributes can replace the whole map.
     */
    private Map<Metric, Object> attributes = new HashMap<Metric, Object>();
    /**
     * Kept in insertion order with duplicates allowed.
     */
    private List<Profile> observers = new ArrayList<Profile>();
    private boolean collected = false;
    private boolean active = false;
    private int count = 0;
    private Set<ObjectName> registeredNames = new HashSet<ObjectName>();
    /**
     * Only used as the placeholder value stored in attributes.
     */
    private Object lock = new Object();
    private boolean initialized = false;
    private boolean closed = false;
    private volatile boolean disabled;
    /**
     * Starts true, so a new attribute counts as infrequent until setNotFound(false) is called.
     */
    private volatile boolean notFound = true;
    private volatile int nullValueCount;
    /**
     * Every access below synchronizes on this set itself.
     */
    private final Set<ObjectName> excludedNames = new HashSet<ObjectName>();
    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    /**
     * True only when the definition names OBSERVATION_FOREVERINCREASING; an empty type falls back
     * to AVERAGE and so gives false.
     */
    public boolean isForeverIncreasing() {
        MetricAggregatorType type = getAggregatorType();
        return type == MetricAggregatorType.OBSERVATION_FOREVERINCREASING;

    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    public void registerName(ObjectName name) {
        registeredNames.add(name);
    }

    public boolean isRegistered(ObjectName name) {
        return registeredNames.contains(name);
    }

    public Map<Metric, Object> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<Metric, Object> attributes) {
        // The map is kept by reference, so later clearAttributes or putAttribute calls change the
        // caller's map too.
        this.attributes = attributes;
    }

    public void clearAttributes() {
        this.attributes.clear();
    }

    /**
     * Adding the same metric twice keeps one entry.
     */
    public void putAttribute(Metric metric) {
        this.attributes.put(metric, this.lock);
    }

    public void addObserver(Profile profile) {
        this.observers.add(profile);
    }

    /**
     * Returns the live list, so a caller's changes affect this attribute.
     */
    public List<Profile> getObservers() {
        return this.observers;
    }

    public void clearObservers() {
        this.observers.clear();
    }

    public JMXAttributeDefinition getDefinition() {
        return definition;
    }

    public MetricAttribute(JMXAttributeDefinition definition) {
        this.definition = definition;
    }

    public int getCount() {
        return count;
    }

    public void incrementCount() {
        this.count++;
    }

    public String getMbeanAttributeName() {
        return definition.getMbeanAttributeName();
    }

    public String getMetricName() {
        return definition.getMetricName();
    }

    /**
     * Returns null whenever StringUtils.isEmpty accepts the definition's field name, so callers
     * test only for null.
     */
    public String getFieldName() {
        if (!StringUtils.isEmpty(definition.getFieldName())) {
            return definition.getFieldName();
        }
        return null;
    }

    public MetricAggregatorType getAggregatorType() {
        MetricAggregatorType type;
        if (StringUtils.isEmpty(definition.getMetricAggregatorType())) {
            type = MetricAggregatorType.AVERAGE;
        } else {
            type = ConstantKeys.toEnum(MetricAggregatorType.class, definition.getMetricAggregatorType());
        }
        return type;
    }

    /**
     * Defaults to AVERAGE, as the aggregator does.
     */
    public MetricTimeRollupType getTimeRollupType() {
        MetricTimeRollupType type;
        if (StringUtils.isEmpty(definition.getMetricTimeRollupType())) {
            type = MetricTimeRollupType.AVERAGE;
        } else {
            type = ConstantKeys.toEnum(MetricTimeRollupType.class, definition.getMetricTimeRollupType());
        }
        return type;
    }

    /**
     * This and the other on-prefixed methods have empty bodies; the values they receive are not
     * stored.
     */
    public void onAttributeName(String name) {

    }

    public void onClusterRollupType(MetricClusterRollupType clusterRollupType) {

    }

    public void onHoleHandlingType(MetricHoleHandlingType holeHandlingType) {

    }

    public void onDescription(String desc) {

    }

    public void onUnit(String unit) {

    }

    /**
     * Defaults to INDIVIDUAL when the definition gives no cluster rollup.
     */
    public MetricClusterRollupType getClusterRollupType() {
        MetricClusterRollupType type;
        if (StringUtils.isEmpty(definition.getMetricClusterRollupType())) {
            type = MetricClusterRollupType.INDIVIDUAL;
        } else {
            type = ConstantKeys.toEnum(MetricClusterRollupType.class, definition.getMetricClusterRollupType());
        }
        return type;
    }

    public void onAggregatorType(MetricAggregatorType aggregatorType) {

    }

    public void onTimeRollupType(MetricTimeRollupType rollupType) {

    }

    /**
     * Gives REGULAR_COUNTER both for an empty value and for one matching strings[0] ignoring case;
     * any other text goes through ConstantKeys.toEnum.
     */
    public MetricHoleHandlingType getHoleHandlingType() {
        MetricHoleHandlingType type;
        if (StringUtils.isEmpty(definition.getMetricHoleHandlingType())) {
            type = MetricHoleHandlingType.REGULAR_COUNTER;
        } else {
            String holeHandler = definition.getMetricHoleHandlingType();
            if (strings[0].equalsIgnoreCase(holeHandler)) {
                type = MetricHoleHandlingType.REGULAR_COUNTER;
            } else {
                type = ConstantKeys.toEnum(MetricHoleHandlingType.class, holeHandler);
            }
        }
        return type;
    }

    public boolean isCollected() {
        return collected;
    }

    public void setCollected(boolean collected) {
        this.collected = collected;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /** An attribute that failed is no longer collected. */
    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    /** An attribute not found yet on any MBean is read only in the reduced scan, once a minute. */
    public boolean isInfrequent() {
        return notFound;
    }

    public void setNotFound(boolean notFound) {
        this.notFound = notFound;
    }

    /** Stops reading the attribute from an MBean that does not have it. */
    public void exclude(ObjectName name) {
        synchronized (excludedNames) {
            excludedNames.add(name);
        }
    }

    /**
     * Locks the same set as exclude, so a name added on another thread is seen.
     */
    public boolean isExcluded(ObjectName name) {
        synchronized (excludedNames) {
            return excludedNames.contains(name);
        }
    }

    /** No MBean that the rule matched has the attribute. */
    public boolean isUnmatched() {
        // Needs both a still-not-found attribute and at least one excluded MBean; for example,
        // notFound true with no exclusions gives false.
        synchronized (excludedNames) {
            return notFound && !excludedNames.isEmpty();
        }
    }

    public void recordNullValue() {
        nullValueCount++;
    }

    public int getNullValueCount() {
        return nullValueCount;
    }

    /** The property of the rule's managed object that this attribute's value sets. */
    public String getManagedProperty() {
        // Same value as getFieldName, so it is null when no field name is set.
        return getFieldName();
    }

    @Override
    public String toString() {
        // Appends the attribute and field names, then the definition's own text when one is set.
        StringBuilder builder = new StringBuilder();
        builder.append("").append(getMbeanAttributeName());
        builder.append("").append(getFieldName());
        if (definition != null) {
            builder.append(definition.toString());
        }
        return builder.toString();
    }
    static {
        // Only entry 0 is read in this class, as the hole-handling text that maps to
        // REGULAR_COUNTER.
        strings = new String[]{
                decodeString("".toCharArray()),
                decodeString("".toCharArray()),
                decodeString("".toCharArray()),
        };
    }
    /**
     * XORs each character in place with a five-character key repeated by position and interns the
     * result.
     */
    private static  String decodeString(char[] datas) {
        char[] key = new char[]{'\u001f', '\u0051', '\u0028', '\u004e', '\u0068'};
        for (int i = 0, keyLength = key.length, n = datas.length; i < n; i++) datas[i] ^= key[i % keyLength];
        return new String(datas).intern();
    }
    private static final String strings[];
}
