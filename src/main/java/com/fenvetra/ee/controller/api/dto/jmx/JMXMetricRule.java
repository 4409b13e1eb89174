/*
 * Ties an MBean query, by domain, bean name and instance, to the attribute definitions that turn
 * matching attributes into metrics. The rule carries an id, a last-update time, a metric category,
 * and two independent flags for enabled and exclude.
 */
package com.fenvetra.ee.controller.api.dto.jmx;

/** A rule that reports the attributes of matching MBeans as metrics. */
public class JMXMetricRule {
    /**
     * Held by reference: the setter stores the caller's array and the getter returns that same
     * array, so later changes to its elements show through this rule.
     */
    private JMXAttributeDefinition[] attributeDefinitions;
    private String beanName;
    private String domain;
    private long id;
    private String instanceIdentifier;
    private String instanceName;
    /**
     * Stored exactly as given; nothing here sets or checks its unit.
     */
    private long lastUpdated;
    private MBeanQuery mbeanQuery;
    private String metricCategory;
    /**
     * Both flags default to false and are set separately, so a rule can be enabled and excluding
     * at once; this class does not decide what that combination means.
     */
    private boolean enabled;
    private boolean exclude;

    public JMXAttributeDefinition[] getAttributeDefinitions() {
        return attributeDefinitions;
    }

    public String getBeanName() {
        return beanName;
    }

    public String getDomain() {
        return domain;
    }

    public long getId() {
        return id;
    }

    public String getInstanceIdentifier() {
        return instanceIdentifier;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public MBeanQuery getMbeanQuery() {
        return mbeanQuery;
    }

    public String getMetricCategory() {
        return metricCategory;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isExclude() {
        return exclude;
    }

    public void setAttributeDefinitions(JMXAttributeDefinition[] attributeDefinitions) {
        this.attributeDefinitions = attributeDefinitions;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    /**
     * Replaces the query and keeps the domain and beanName fields unchanged; nothing here keeps
     * them in step with each other.
     */
    public void setMbeanQuery(MBeanQuery mbeanQuery) {
        this.mbeanQuery = mbeanQuery;
    }

    public void setMetricCategory(String metricCategory) {
        this.metricCategory = metricCategory;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setExclude(boolean exclude) {
        this.exclude = exclude;
    }
}
