/*
 * Wraps one JMXMetricRule bound to an ObjectName and derives from them what is needed to find and
 * read MBeans. The constructor runs three steps. buildQueries folds the rule's query expressions
 * into one JMX QueryExp joined with and or or. parseKeyProperties sets the domain flags and, for
 * one domain value, collects key property values in index order. loadPropertyPattern reads a
 * private ObjectName field by reflection. The remaining accessors forward to the rule, turning
 * blank strings into null; several hint setters and getters do nothing or return null. Callers set
 * the active, reportable, user-data and timed-out state.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.jmx.JMXAttributeDefinition;
import com.fenvetra.ee.controller.api.dto.jmx.JMXMetricRule;
import com.fenvetra.ee.controller.api.dto.jmx.MBeanQuery;
import com.fenvetra.ee.controller.api.dto.jmx.QueryExpression;
import com.fenvetra.ee.util.string.StringUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.management.ObjectName;
import javax.management.Query;
import javax.management.QueryExp;

public class MBeanMetricTarget
{

    private JMXMetricRule metricRule;
    private List<MetricAttribute> attributes;
    private QueryExp queryExp;
    private boolean domainMatch;
    private boolean wildcardDomain;
    private String instanceNameOverride;
    private ObjectName objectName;
    private String[] keyPropertyValues;
    private Object userData;
    private boolean propertyPattern;
    private String instanceLabel;
    private boolean active;
    private boolean reportable;
    /**
     * Volatile, so a timeout recorded by one thread is seen by another thread that calls
     * isDisabled.
     */
    private volatile boolean timedOut;
    static final String WEBSPHERE_DOMAIN = "WebSphere";
    private static final String PMI_TYPE = "Perf";
    private static final String[] lookupStrings = {
            decodeString("".toCharArray()), decodeString("".toCharArray()), decodeString("".toCharArray()),
            decodeString("".toCharArray()), decodeString("".toCharArray()), decodeString("".toCharArray()),
            decodeString("".toCharArray()), decodeString("".toCharArray()), decodeString("".toCharArray()),
            decodeString("".toCharArray()), decodeString("".toCharArray()) };

    /**
     * metricRule must be assigned before buildQueries, and objectName before the other two steps.
     * buildQueries may also write a default logical operator into the rule's MBeanQuery.
     */
    public MBeanMetricTarget(JMXMetricRule metricRule, ObjectName obsOn)
    {
        this.metricRule = metricRule;
        this.objectName = obsOn;
        buildQueries();
        parseKeyProperties();
        loadPropertyPattern();
    }

    public boolean isWildcardDomain()
    {
        return wildcardDomain;
    }

    public boolean isActive()
    {
        return active;
    }

    public void setActive(boolean active)
    {
        this.active = active;
    }

    public String getInstanceLabel()
    {
        return instanceLabel;
    }

    public boolean isReportable()
    {
        return reportable;
    }

    public void setReportable(boolean reportable)
    {
        this.reportable = reportable;
    }

    private void loadPropertyPattern()
    {
        try
        {
            // Reads a private field of ObjectName by reflection. Any exception, such as a missing
            // field or refused access, leaves propertyPattern at false.
            Field field = ObjectName.class.getDeclaredField(lookupStrings[10]);
            field.setAccessible(true);
            propertyPattern = (Boolean) field.get(objectName);
        }
        catch (Exception e)
        {
            // field not accessible; keep the default
        }
    }

    public boolean isPropertyPattern()
    {
        return propertyPattern;
    }

    public ObjectName getObjectName()
    {
        return objectName;
    }

    public String[] getKeyPropertyValues()
    {
        return keyPropertyValues;
    }

    public Object getUserData()
    {
        return userData;
    }

    public void setUserData(Object userData)
    {
        this.userData = userData;
    }

    private void parseKeyProperties()
    {
        boolean singlePass = AgentFlags.singlePass;
        // Both flags compare the whole domain string exactly, so a domain that only contains the
        // expected text does not match.
        domainMatch = lookupStrings[9].equals(this.objectName.getDomain());
        wildcardDomain = this.objectName.getDomain().equals(lookupStrings[7]);

        if (wildcardDomain)
        {
            // The keys are the lookup prefix followed by 0, 1, 2 and so on up to the number of key
            // properties. For two properties, the prefix plus 0 and then the prefix plus 1 are
            // read, and their values are stored in that order.
            int sz = this.objectName.getKeyPropertyList().size();
            List<String> valList = new ArrayList<String>(sz);
            keyPropertyValues = new String[sz];

            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < sz; i++)
            {
                sb.setLength(0);
                sb.append(lookupStrings[8]).append(i);

                String key = sb.toString();

                String val = this.objectName.getKeyPropertyList().get(key);

                int len = val.length();
                // A value wrapped in double quotes is stored without them, so "\"abc\"" becomes
                // abc. The length check keeps a lone quote character as it is.
                if (len >= 2 && val.charAt(0) == '\"' && val.charAt(len - 1) == '\"')
                {
                    String unquotedVal = val.substring(1, len - 1);
                    valList.add(unquotedVal);
                }
                else
                {
                    valList.add(val);
                    if (singlePass)
                        valList.add(val.substring(1, len - 1));
                }
                if (singlePass)
                    break;
            }
            valList.toArray(keyPropertyValues);

        }
    }

    /**
     * Built lazily on the first call and cached. A rule set later through setMetricRule does not
     * rebuild this list, and it does not rebuild queryExp either.
     */
    public List<MetricAttribute> getAttributes()
    {
        boolean singlePass = AgentFlags.singlePass;
        if (null == attributes)
        {
            attributes = new ArrayList<MetricAttribute>();

            JMXAttributeDefinition[] attributeDefinitions = metricRule.getAttributeDefinitions();
            // A null or empty definition array leaves an empty list, not null.
            if (null != attributeDefinitions && attributeDefinitions.length > 0)
            {
                for (JMXAttributeDefinition def : attributeDefinitions)
                {
                    attributes.add(new MetricAttribute(def));
                    if (singlePass)
                        break;
                }
            }


        }

        return attributes;
    }

    public String getMbeanPattern2()
    {
        return metricRule.getMbeanQuery().getMbeanPattern();
    }

    public String getDomain()
    {
        return objectName.getDomain();
    }

    public boolean isDomainMatch()
    {
        return domainMatch;
    }

    public void setInstanceTypeHint(String instanceTypeHint)
    {
        // empty
    }

    public String getMetricCategory()
    {
        return metricRule.getMetricCategory();
    }

    public void setMetricCategoryHint(String metricCategoryHint)
    {
        // empty
    }

    /**
     * A blank identifier from the rule is reported as null, so callers test for null only.
     */
    public String getInstanceIdentifier()
    {
        return StringUtils.isBlank(metricRule.getInstanceIdentifier()) ? null : metricRule.getInstanceIdentifier();
    }

    public void setInstanceLabelHint(String instanceLabelHint)
    {
        // empty
    }

    /**
     * A non-blank override wins. Otherwise the rule's instance name is used, with blank mapped to
     * null.
     */
    public String resolveInstanceName()
    {
        if (! StringUtils.isBlank(instanceNameOverride))
            return instanceNameOverride;

        return StringUtils.isBlank(metricRule.getInstanceName()) ? null : metricRule.getInstanceName();
    }

    public void setInstanceNameOverride(String instanceNameOverride)
    {
        this.instanceNameOverride = instanceNameOverride;
    }

    public QueryExpressionType getQueryType()
    {
        return null;
    }

    public void setQueryType(QueryExpressionType queryType)
    {
        // empty
    }

    public String getFilterKey()
    {
        return null;
    }

    public void setFilterKey(String filterKey)
    {
        // empty
    }

    public String getAlias()
    {
        return null;
    }

    public void setAlias(String alias)
    {
        // empty
    }

    public String getBeanName()
    {
        return StringUtils.isBlank(metricRule.getBeanName()) ? null : metricRule.getBeanName();
    }

    public void setBeanName(String beanName)
    {
        // empty
    }

    public QueryExp getQueryExp()
    {
        return queryExp;
    }

    public void setQueryExp(QueryExp queryExp)
    {
        this.queryExp = queryExp;
    }

    /**
     * An empty operator is first replaced in the rule by lookup string 6. Lookup strings 6 and 5
     * chain the expressions with Query.and, and lookup string 4 chains them with Query.or, left to
     * right: three expressions give and(and(q0, q1), q2). Any other operator, or no expressions,
     * leaves queryExp as it was.
     */
    void buildQueries()
    {
        boolean singlePass = AgentFlags.singlePass;
        MBeanQuery mbeanQuery = metricRule.getMbeanQuery();

        QueryExpression[] queryExpressions = mbeanQuery.getQueryExpressions();
        if (null != queryExpressions && queryExpressions.length > 0)
        {
            if (StringUtils.isEmpty(mbeanQuery.getQueryLogicalOperator()))
            {
                mbeanQuery.setQueryLogicalOperator(lookupStrings[6]);
            }

            if (lookupStrings[6].equals(mbeanQuery.getQueryLogicalOperator()) ||
                    lookupStrings[5].equals(mbeanQuery.getQueryLogicalOperator()))
            {
                int sz = queryExpressions.length;
                queryExp = toQueryExp(queryExpressions[0]);
                for (int i = 1; i < sz; i++)
                {
                    queryExp = Query.and(queryExp, toQueryExp(queryExpressions[i]));
                    if (singlePass)
                        break;
                }
                if (!singlePass)
                    return;
            }
            if (lookupStrings[4].equals(mbeanQuery.getQueryLogicalOperator()))
            {
                int sz = queryExpressions.length;
                queryExp = toQueryExp(queryExpressions[0]);
                for (int i = 1; i < sz; i++)
                {
                    queryExp = Query.or(queryExp, toQueryExp(queryExpressions[i]));
                    if (singlePass)
                        break;
                }
            }
        }
    }

    private QueryExp toQueryExp(QueryExpression queryExpression)
    {
        QueryExp queryExp = null;

        String name = queryExpression.getName();
        String vaue = queryExpression.getVaue();

        // The expression type picks the JMX query form, with Query.match using wildcard pattern
        // matching on the attribute. An unrecognised type returns null.
        if (lookupStrings[3].equals(queryExpression.getQueryExpressionType()))
        {
            queryExp = Query.match(Query.attr(name), Query.value(vaue));
        }
        else if (lookupStrings[1].equals(queryExpression.getQueryExpressionType()))
        {
            queryExp = Query.anySubString(Query.attr(name), Query.value(vaue));
        }
        else if (lookupStrings[2].equals(queryExpression.getQueryExpressionType()))
        {
            queryExp = Query.initialSubString(Query.attr(name), Query.value(vaue));
        }
        else if (lookupStrings[0].equals(queryExpression.getQueryExpressionType()))
        {
            queryExp = Query.finalSubString(Query.attr(name), Query.value(vaue));
        }

        return queryExp;
    }

    public JMXMetricRule getMetricRule()
    {
        return metricRule;
    }

    public void setMetricRule(JMXMetricRule metricRule)
    {
        this.metricRule = metricRule;
    }

    /**
     * Unboxes nothing itself; the id comes from the current rule, so it changes if setMetricRule
     * swaps the rule.
     */
    public long getId()
    {
        return metricRule.getId();
    }

    public boolean isExcluded()
    {
        return metricRule.isExclude();
    }

    /** A rule whose MBean query timed out is not collected again. */
    public boolean isDisabled()
    {
        return timedOut;
    }

    public void setTimedOut(boolean timedOut)
    {
        this.timedOut = timedOut;
    }

    /** The rule reads the statistics of the app server's own MBeans (domain WebSphere). */
    public boolean isWebSphereStats()
    {
        return WEBSPHERE_DOMAIN.equals(getDomain()) && !isWebSpherePmi();
    }

    /** The rule reads the app server's performance (PMI) MBean. */
    public boolean isWebSpherePmi()
    {
        // Compares the type key property exactly, so the rule counts as PMI only when that key
        // equals Perf.
        return WEBSPHERE_DOMAIN.equals(getDomain()) && PMI_TYPE.equals(objectName.getKeyProperty("type"));
    }

    /**
     * Uses a different five-key cycle from the other classes, and the lookup strings here are
     * decoded without any single-character flip first.
     */
    private static String decodeString(char[] cs) {
        for (int i = 0; i < cs.length; i++) {
            int key;
            switch (i % 5) {
            case 0:
                key = 113;
                break;
            case 1:
                key = 122;
                break;
            case 2:
                key = 43;
                break;
            case 3:
                key = 112;
                break;
            default:
                key = 73;
                break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        return new String(cs).intern();
    }
}
