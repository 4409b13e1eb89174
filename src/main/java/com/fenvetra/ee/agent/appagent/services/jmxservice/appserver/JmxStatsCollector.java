/*
 * Runs one JMX metric collection pass per call to collect(), walking the active rules from
 * JmxMetricRuleRegistry. WebSphere stats and PMI targets go to WebSphereAgent, and every other
 * target goes through collectAttributes. For each attribute, collectAttributes queries each MBean
 * server of the target's domain through the shared Scheduler with a five-second wait, then reads
 * the attribute from each matching ObjectName. Non-negative long values are reported through
 * MetricHandler, and are also stored on managed objects when the target names a bean. Attributes
 * that keep failing are disabled, or excluded per ObjectName, so later passes skip them. After
 * each pass the rule registry is told the pass ended and ResourcePoolReporter publishes pool-limit
 * events, while counters and lazily built WebSphere helpers live in plain fields shared across
 * passes.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver;

import com.fenvetra.protocol.MetricHandle;
import com.fenvetra.ee.agent.appagent.services.jmxservice.JmxConfig;
import com.fenvetra.ee.agent.appagent.services.jmxservice.JmxService;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.CollectionException;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JmxAttributeCollector;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JmxMetricRuleRegistry;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.ManagedObjectRegistry;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.MBeanMetricTarget;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.MetricAttribute;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.MetricHandler;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.MetricValueExtractor;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.statistics.AManagedObject;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere.WebSphereAgent;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere.WebSphereMonitor;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.TimeoutException;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.QueryExp;

public class JmxStatsCollector {

    private static final Logger logger;

    /**
     * Upper bound, in milliseconds, on waiting for one MBean query task; a query that takes longer
     * is cancelled and its target is marked timed out.
     */
    private static final int timeoutMillis = 5000; // 5 seconds
    private final Scheduler executor;
    public static final String defaultKey;
    public static final String keyListMarker;
    public static final String agentTypeKey;
    /**
     * Holds managed objects keyed by bean name, category and canonical ObjectName;
     * collectAttributes writes attribute values into them when a target has a bean name and the
     * attribute has a managed property.
     */
    protected ManagedObjectRegistry statsRegistry;

    /**
     * One query helper shared by every MBeanQueryTask this collector schedules.
     */
    private final MBeanQueryHelper requestContext;

    private WebSphereAgent webSphereCollector;
    private WebSphereMonitor webSphereMonitor;
    /**
     * Set for good once WebSphereAgent cannot be created; on later passes WebSphere targets then
     * take the generic attribute path.
     */
    private boolean webSphereDisabled;
    /**
     * Counts CollectionException occurrences so that only one in every intervalSeconds * 20 is
     * logged.
     */
    private int warnCounter;
    /**
     * Volatile because pause() and resume() may run on a thread other than the one calling
     * collect(); the next collect() sees the change.
     */
    private volatile boolean paused;

    private JmxMetricRuleRegistry configuration;
    private MetricHandler serviceContext;
    /**
     * Counts passes; reaching 60 / JmxConfig.intervalSeconds marks the pass whose fullScan flag is
     * false and resets the counter.
     */
    private short tickCounter;

    private ResourcePoolReporter eventReporter;
    private static final String[] strings;

    /**
     * Leaves statsRegistry, configuration, serviceContext, eventReporter and the scheduler null;
     * only the query helper and the counters are set.
     */
    public JmxStatsCollector() {
        requestContext = new MBeanQueryHelper();
        webSphereCollector = null;
        webSphereMonitor = null;
        webSphereDisabled = false;
        warnCounter = 0;
        paused = false;
        tickCounter = 0;
        executor = null;
    }

    /**
     * The registry and handler given here are used for the collector's lifetime; the pool reporter
     * receives this collector together with the map from ManagedObjectRegistry.getCache().
     */
    public JmxStatsCollector(MetricHandler svc, JmxMetricRuleRegistry conf, Scheduler sch) {
        boolean altFlow = AgentFlags.altFlow;
        webSphereCollector = null;
        webSphereMonitor = null;
        webSphereDisabled = false;
        warnCounter = 0;
        paused = false;
        tickCounter = 0;
        requestContext = new MBeanQueryHelper();
        statsRegistry = new ManagedObjectRegistry();
        configuration = conf;
        serviceContext = svc;
        executor = sch;
        eventReporter = new ResourcePoolReporter(this, ManagedObjectRegistry.getCache());
        // When the flag is set, each construction raises the shared AgentFlags.counter by one.
        if (altFlow) {
            int count = AgentFlags.counter;
            ++count;
            AgentFlags.counter = count;
        }
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    /**
     * One pass over all active rules; errors inside a target are caught per target, except
     * CollectionException, which ends the pass early.
     */
    public void collect() {
        boolean altFlow = AgentFlags.altFlow;
        // The pause check sits before the try, so a paused call also skips onCollectionComplete
        // and the pool-limit report.
        if (paused) {
            return;
        }

        boolean fullScan;
        try {
            // Once per minute the counter wraps and a reduced scan is done
            ++tickCounter;
            fullScan = true;
            // Example: with intervalSeconds 10 the limit is 60 / 10 = 6, so passes 1 to 5 get
            // fullScan true and pass 6 gets false and resets the counter; shouldSkipQuery lets
            // infrequent attributes through only on that pass.
            if (tickCounter == 60 / JmxConfig.intervalSeconds) {
                fullScan = false;
                tickCounter = 0;
            }

            // A disabled configuration still reaches the finally block, so completion and
            // pool-limit reporting run even when nothing is collected.
            if (!configuration.isEnabled()) {
                return;
            }

            // The monitor is built once, on the first pass where the configuration is WebSphere,
            // the server type equals agentTypeKey and an AppServerConfigReader instance exists;
            // building it clears any WebSphereAgent made earlier.
            if (configuration.isWebSphere() && agentTypeKey.equals(JmxService.serverType)
                    && AppServerConfigReader.getInstance() != null) {
                if (null == webSphereMonitor) {
                    webSphereMonitor = new WebSphereMonitor(serviceContext);
                    webSphereCollector = null;
                }

                // Filters are pushed to the monitor on every such pass, so configuration changes
                // take effect on the next tick.
                webSphereMonitor.setFilters(configuration.getWebSphereFilters());
            }
            Collection targets = configuration.getActiveRules().values();
            if (logger.isDebugEnabled()) {
                logger.debug(strings[16] + targets.size());
            }
            Iterator mbeanTargetIter = targets.iterator();

            while (true) {
                if (!mbeanTargetIter.hasNext()) {
                    return;
                }

                MBeanMetricTarget target = (MBeanMetricTarget) mbeanTargetIter.next();

                try {
                    // Checks whether to skip
                    if (shouldSkip(target) && !altFlow) {
                        continue;
                    }

                    // WebSphere stats and PMI targets bypass collectAttributes while the agent is
                    // usable; once webSphereDisabled is set this branch is skipped and such
                    // targets fall to the generic path.
                    if (configuration.isWebSphere() && (target.isWebSphereStats() || target.isWebSpherePmi())
                            && !webSphereDisabled) {

                        if (null == webSphereCollector) {
                            // Built lazily for the first WebSphere target; a failure is logged
                            // once, disables this route for later passes and skips the current
                            // target.
                            try {
                                webSphereCollector = new WebSphereAgent(serviceContext, configuration);
                            } catch (Throwable createError) {
                                webSphereDisabled = true;
                                logger.error(strings[17], createError);
                                if (!altFlow) {
                                    continue;
                                }
                            }
                        }

                        // Stats targets are read by WebSphereAgent only when the server type
                        // differs from agentTypeKey, and the target is then finished.
                        if (target.isWebSphereStats() && !agentTypeKey.equals(JmxService.serverType)) {
                            webSphereCollector.collectStats(target);
                            if (!altFlow) {
                                continue;
                            }
                        }

                        // A WebSphere target that was neither collected as stats above nor marked
                        // PMI is skipped without a generic read.
                        if (!target.isWebSpherePmi()) {
                            if (altFlow) {
                                break;
                            }
                            continue;
                        }

                        webSphereCollector.collectPmi(target);
                        if (!altFlow) {
                            continue;
                        }
                    }

                    // Non-WebSphere targets, and WebSphere ones once the agent is disabled, are
                    // read attribute by attribute here.
                    this.collectAttributes(target, fullScan);
                } catch (Throwable error) {
                    if (error instanceof CollectionException) {

                        // Example: with intervalSeconds 10 the modulus is 200; the first failure
                        // logs and resets the counter to 0, which then becomes 1, and the next log
                        // comes when it has climbed back to 200.
                        if (warnCounter % (JmxConfig.intervalSeconds * 20) == 0) {
                            logger.error(error.getMessage());
                            warnCounter = 0;
                        }

                        ++warnCounter;
                        // Returning abandons the remaining targets of this pass; the finally block
                        // still runs.
                        return;
                    }

                    // Any other error is logged with its stack, and the loop moves on to the next
                    // target.
                    logger.error(strings[18], error);
                }

                if (altFlow) {
                    break;
                }
            }
        } finally {
            // Runs on every exit after the pause check, including early returns and errors, so the
            // registry always learns the pass ended and pool limits are always checked.
            configuration.onCollectionComplete();
            if (eventReporter != null) {
                eventReporter.reportPoolLimits();
            }

        }


    }

    /**
     * Returns true for a target whose own flag is disabled, whose metric rule is disabled, or
     * whose ObjectName the configuration excludes; each case logs its reason at debug level.
     */
    private boolean shouldSkip(MBeanMetricTarget target) {
        boolean debugEnabled = logger.isDebugEnabled();

        if (target.isDisabled()) {

            if (debugEnabled) {
                logger.debug(strings[2] + target.getMetricRule() + "");
            }

            return true;
        } else if (!target.getMetricRule().isEnabled()) {
            if (debugEnabled) {
                logger.debug(strings[1] + target.getMetricRule() + strings[0]);
            }
            return true;
        } else if (configuration.isExcluded(target.getObjectName())) {
            if (debugEnabled) {
                logger.debug(strings[1] + target.getMetricRule() + "");
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks one matched ObjectName: skips names the configuration excludes, infrequent attributes
     * on passes where fullScan is true, and names this attribute excluded earlier after
     * AttributeNotFoundException.
     */
    private boolean shouldSkipQuery(ObjectName objectName, MetricAttribute attr, boolean fullScan) {
        if (configuration.isExcluded(objectName)) {

            if (logger.isDebugEnabled()) {
                logger.debug(strings[5] + objectName);
            }

            return true;
        } else if (attr.isInfrequent() && fullScan) {
            if (logger.isDebugEnabled()) {
                logger.debug(strings[3] + attr + strings[4]);
            }
            return true;

        } else if (attr.isExcluded(objectName)) {
            if (logger.isDebugEnabled()) {
                logger.debug(strings[7] + objectName + strings[6]);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * For every attribute of the target, queries each MBean server registered for the target's
     * domain, reads the attribute from each matching ObjectName and reports the value;
     * CollectionException propagates to collect(), while other read errors disable the attribute.
     */
    private void collectAttributes(MBeanMetricTarget target, boolean fullScan) throws Exception {
        boolean altFlow = AgentFlags.altFlow;
        String id = target.getDomain();
        Set servers = (Set) configuration.getMbeanServersByDomain().get(id);
        // A domain with no known MBean servers yields nothing for this target and leaves its
        // attributes untouched.
        if (servers == null || servers.size() == 0) {

            if (logger.isDebugEnabled()) {
                logger.debug(strings[42] + id + strings[46]);
            }
            return;
        }

        // Stays true only if no server returned any ObjectName for any attribute, which triggers
        // the debug message at the end.
        boolean noMatches = true;
        ObjectName objectName = target.getObjectName();
        QueryExp qualifiers = target.getQueryExp();
        Iterator itr = target.getAttributes().iterator();

        while (itr.hasNext()) {
            MetricAttribute attr = (MetricAttribute) itr.next();
            // Disabled attributes are not queried; with debug on, the skip is logged first.
            if (attr.isDisabled()) {
                if (!logger.isDebugEnabled()) {
                    continue;
                }

                logger.debug(strings[23] + attr + "");

                if (!altFlow) {
                    continue;
                }
            }

            Iterator serverItr = servers.iterator();

            while (serverItr.hasNext()) {
                MBeanServer server = (MBeanServer) serverItr.next();
                // A fresh task is made per server and attribute and run on the scheduler with no
                // delay, so the wait below can be bounded.
                MBeanQueryTask mbeanTask = new MBeanQueryTask(this.requestContext, objectName, qualifiers, server);

                ScheduledTask task = executor.schedule(mbeanTask, 0L, AgentTimeUnit.MILLISECONDS);

                Set val = null;

                try {
                    // Waits at most timeoutMillis; on timeout the task is cancelled with
                    // interruption, the target is marked timed out and val stays null, so this
                    // server is passed over.
                    val = (Set) task.get((long) timeoutMillis);
                } catch (TimeoutException timeout) {
                    String pattern = strings[40];
                    logger.info(String.format(pattern, attr));
                    task.cancel(true);
                    target.setTimedOut(true);
                }

                // No matches on this server is normal and is only logged at debug level.
                if (val == null || val.size() == 0) {
                    if (!logger.isDebugEnabled()) {
                        continue;
                    }

                    logger.debug(strings[28] + objectName + strings[25] + qualifiers + strings[45] + server + "");

                    if (!altFlow) {
                        continue;
                    }
                }

                noMatches = false;
                Object value = null;
                Iterator nameItr = val.iterator();

                while (nameItr.hasNext()) {
                    ObjectName objName = (ObjectName) nameItr.next();

                    // The labeled block lets each outcome leave with break handled and go on to
                    // the next ObjectName, while continue skips the rest of the handling for that
                    // name.
                    handled:
                    {
                        try {
                            if (this.shouldSkipQuery(objName, attr, fullScan) && !altFlow) {
                                continue;
                            }

                            try {
                                value = this.fetchAttributeValue(server, attr, objName);
                            } catch (AttributeNotFoundException notFound) {
                                // Excluding the name makes shouldSkipQuery drop this ObjectName
                                // for this attribute on later passes, so a missing attribute is
                                // warned about once per name.
                                attr.exclude(objName);

                                logger.warn(strings[31] + attr.getMbeanAttributeName() + strings[20] + objName + strings[26]
                                        + server + strings[36]);

                                if (logger.isDebugEnabled()) {
                                    logger.debug(notFound.toString(), notFound);
                                }
                                continue;
                            } catch (InstanceNotFoundException missingInstance) {
                                // A vanished MBean is only warned about, and processing falls
                                // through to the value checks below.
                                logger.warn(strings[35] + attr.getMbeanAttributeName() + strings[20] + objName + strings[26]
                                        + server + strings[36]);
                            }

                            // Any read that gets this far clears the attribute's not-found state.
                            attr.setNotFound(false);
                            if (null != value) {
                                // Converts the raw JMX value to a long using the attribute
                                // definition; null means the value could not be converted.
                                Long valLong = MetricValueExtractor.extractLong(value, attr.getDefinition());
                                if (null != valLong) {
                                    // Only values of zero or more are reported; negative results
                                    // are logged at debug level and dropped.
                                    if (valLong > -1L) {
                                        String metricName = this.buildMetricName(target, objName);
                                        // The handle is looked up from the target's category, the
                                        // name built by buildMetricName and the attribute's metric
                                        // name.
                                        MetricHandle handle = this.serviceContext.getMetricHandle(target.getMetricCategory(),
                                                metricName, attr.getMetricName(), attr);
                                        this.serviceContext.report(handle, attr, valLong);
                                        // The value is also stored on the matching managed object
                                        // only when both the target bean name and the attribute
                                        // managed property are non-empty.
                                        if (!StringUtils.isEmpty(target.getBeanName())
                                                && !StringUtils.isEmpty(attr.getManagedProperty())) {

                                            // Record the value on the matching managed object
                                            AManagedObject obj = statsRegistry.getOrLoad(target.getBeanName(),
                                                    target.getMetricCategory(), objName.getCanonicalName());

                                            if (obj != null) {
                                                // intValue keeps the low 32 bits, so a reading such
                                                // as 4294967297 is stored as 1.
                                                obj.setValue(attr.getManagedProperty(), valLong.intValue());
                                            }
                                        }

                                        if (!altFlow) {
                                            break handled;
                                        }
                                    }

                                    if (!logger.isDebugEnabled()) {
                                        break handled;
                                    }

                                    logger.debug(strings[39] + target + strings[11] + strings[29] + valLong + "");
                                    if (!altFlow) {
                                        break handled;
                                    }
                                }

                                // A non-null value that cannot be made a long disables the
                                // attribute for good, and the warning includes its class and
                                // value.
                                logger.warn(strings[37] + attr.getMbeanAttributeName() + strings[24] + value.getClass()
                                        + strings[44] + value + strings[38]);

                                attr.setDisabled(true);
                                if (!altFlow) {
                                    break handled;
                                }
                            }

                            // A null read is counted; the check after the server loop disables the
                            // attribute once the count passes JmxConfig.maxNullValues.
                            logger.warn(strings[43] + attr.getMbeanAttributeName() + "");
                            attr.recordNullValue();
                        } catch (Exception error) {
                            // CollectionException is passed up unchanged so collect() can apply
                            // its throttled logging and stop the pass.
                            if (error instanceof CollectionException) {
                                throw error;
                            } else {
                                // Any other failure disables the attribute, so later passes skip
                                // it.
                                attr.setDisabled(true);
                                logger.error(strings[34] + attr.getMbeanAttributeName() + strings[20] + objName + strings[26]
                                        + server + strings[19], error);
                            }
                        }
                    }
                    if (altFlow) {
                        break;
                    }
                }
                if (altFlow) {
                    break;
                }
            }

            // Process issues
            if (attr.isUnmatched()) {
                // Checked after all servers were visited; an attribute flagged unmatched is
                // disabled and warned about.
                attr.setDisabled(true);
                logger.warn(strings[23] + attr.getMbeanAttributeName() + strings[41] + strings[32]);
            }

            // Example: with maxNullValues 3 the attribute is disabled once getNullValueCount
            // returns 4 or more.
            if (attr.getNullValueCount() > JmxConfig.maxNullValues) {
                attr.setDisabled(true);
                logger.warn(strings[23] + attr.getMbeanAttributeName() + strings[33] + strings[27] + JmxConfig.maxNullValues
                        + strings[21]);
            }

            if (altFlow) {
                break;
            }
        }

        // Reported only when no server returned any ObjectName for the target's pattern and query.
        if (noMatches && logger.isDebugEnabled()) {
            logger.debug(strings[22] + objectName + strings[11] + strings[30] + qualifiers + "");
        }
    }

    /**
     * Picks the instance part of the metric name. The target's resolved instance name wins;
     * otherwise its instance identifier is tried first as a template and then as a list of key
     * properties. With no identifier, the ObjectName's defaultKey property is used.
     */
    protected String buildMetricName(MBeanMetricTarget target, ObjectName objectName) {
        boolean altFlow = AgentFlags.altFlow;
        String metricName = target.resolveInstanceName();
        if (null == metricName) {
            String keyList = target.getInstanceIdentifier();
            if (keyList != null) {
                // Handle template names
                metricName = resolveNameTemplate(objectName, keyList);
                // A usable template decides the name alone; on null, the key list is read as plain
                // keys.
                if (metricName != null) {
                    return metricName;
                }

                // Each token is a key property name; the non-blank values found on the ObjectName
                // are joined in token order, and blank or missing ones are skipped.
                StringTokenizer st = new StringTokenizer(keyList, "");

                while (st.hasMoreTokens()) {
                    String key = st.nextToken();
                    if (logger.isTraceEnabled()) {
                        logger.trace(strings[8] + key + strings[10] + objectName.getKeyProperty(key) + "");
                    }

                    // A key list equal to keyListMarker leaves the name null.
                    if (keyList.equals(keyListMarker)) {
                        metricName = null;
                    } else {
                        String sKeyValue = objectName.getKeyProperty(key);
                        if (!StringUtils.isBlank(sKeyValue)) {
                            if (!StringUtils.isBlank(metricName)) {
                                metricName = metricName + "" + sKeyValue;
                                if (altFlow) {
                                    metricName = sKeyValue;
                                }
                            } else {
                                metricName = sKeyValue;
                            }
                        }
                    }

                    if (altFlow) {
                        break;
                    }
                }

                // The key-list result is returned as is, even when null, so the default key is not
                // tried once an identifier exists.
                if (!altFlow) {
                    return metricName;
                }
            }

            if (logger.isTraceEnabled()) {
                logger.trace(strings[9] + objectName.getKeyProperty(this.getDefaultKey()));
            }

            // Used only when the target has neither a resolved instance name nor an instance
            // identifier.
            metricName = objectName.getKeyProperty(this.getDefaultKey());
        }

        return metricName;
    }

    /**
     * Builds a metric name from a template in the key list, taking selected parts of a key property of the
     * ObjectName after splitting it.
     *
     * @param objectName - The ObjectName of the MBean.
     * @param keyList    - The key list that may hold the template.
     * @return - The single name for the metric path, or null if no template applies or it cannot be used.
     */
    public static String resolveNameTemplate(ObjectName objectName, String keyList) {
        boolean altFlow = AgentFlags.altFlow;

        try {
            // The key list must hold the strings[14] marker: the text before it names the key
            // property and the text after it is the template; without the marker, null is returned
            // and the caller falls back to plain keys.
            int idx0 = keyList.indexOf(strings[14]);
            if (idx0 == -1) {
                return null;
            }

            String templateStr = keyList.substring(idx0 + 1);
            // The template must start with strings[12]; otherwise the result is null.
            if (templateStr.startsWith(strings[12]) && templateStr.endsWith("")) {

                String sKeyValue = objectName.getKeyProperty(keyList.substring(0, idx0));
                String sDelimiter = templateStr.substring(templateStr.indexOf("") + 1, templateStr.indexOf(""));
                int iStart = templateStr.indexOf("");
                int iEnd = templateStr.indexOf("");
                // A name is built only when both bounds were found in order and the ObjectName has
                // the key property.
                if (iStart > 0 && iEnd > 0 && iStart < iEnd && null != sKeyValue) {
                    // String.split treats the delimiter as a regular expression.
                    String[] splitKey = sKeyValue.split(sDelimiter);
                    String[] sIndexes = templateStr.substring(iStart + 1, iEnd).split("");
                    StringBuilder fullName = new StringBuilder();
                    int i = 0;

                    while (i < sIndexes.length) {
                        // Each listed index picks one part of the split value, and a non-numeric
                        // index throws and is caught below, giving null. Example: a value split
                        // into 3 parts with indexes 0 and 5 yields part 0 followed by the
                        // strings[15] filler for the out-of-range 5.
                        int index = Integer.parseInt(sIndexes[i]);
                        if (index < splitKey.length) {
                            fullName.append(splitKey[index]);
                            if (altFlow) {
                                fullName.append(strings[15]);
                            }
                        } else {
                            fullName.append(strings[15]);
                        }

                        ++i;
                        if (altFlow) {
                            break;
                        }
                    }

                    return fullName.toString();
                }

                return null;
            } else {
                return null;
            }
        } catch (Throwable error) {
            // Any failure while parsing the template is logged with the key list and becomes null
            // instead of failing the metric name.
            logger.error(strings[13] + keyList + strings[11] + error);
            return null;
        }
    }

    /**
     * Protected so a subclass can choose another fallback key property.
     */
    protected String getDefaultKey() {
        return defaultKey;
    }

    /**
     * Reads the attribute through JmxAttributeCollector; its exceptions go back to
     * collectAttributes, which handles AttributeNotFoundException and InstanceNotFoundException
     * apart from all others.
     */
    protected Object fetchAttributeValue(MBeanServer server, MetricAttribute ma, ObjectName on) throws Exception {
        String attrName = ma.getMbeanAttributeName();
        if (logger.isDebugEnabled()) {
            logger.debug(strings[48] + attrName + strings[47] + on + strings[49] + server + "");
        }


        return JmxAttributeCollector.isUnknownAttribute(server, attrName, on) ?
                JmxAttributeCollector.getAttributePath(server, attrName, on)
                : JmxAttributeCollector.getAttributePath(server, attrName, on);
    }

    /**
     * Package-private so ResourcePoolReporter logs through the same logger.
     */
    static Logger getLogger() {
        return logger;
    }

    static {
        // Fills the three public key constants and the 50-entry message table before the logger;
        // every method relies on strings and logger, so both must be set here.
        String[] table = new String[50];
        agentTypeKey = decodeString(decodeChars(""));
        defaultKey = decodeString(decodeChars(""));
        keyListMarker = decodeString(decodeChars(""));
        table[0] = decodeString(decodeChars(""));
        table[1] = decodeString(decodeChars(""));
        table[2] = decodeString(decodeChars(""));
        table[3] = decodeString(decodeChars(""));
        table[4] = decodeString(decodeChars(""));
        table[5] = decodeString(decodeChars(""));
        table[6] = decodeString(decodeChars(""));
        table[7] = decodeString(decodeChars(""));
        table[8] = decodeString(decodeChars(""));
        table[9] = decodeString(decodeChars(""));
        table[10] = decodeString(decodeChars(""));
        table[11] = decodeString(decodeChars(""));
        table[12] = decodeString(decodeChars(""));
        table[13] = decodeString(decodeChars(""));
        table[14] = decodeString(decodeChars(""));
        table[15] = decodeString(decodeChars(""));
        table[16] = decodeString(decodeChars(""));
        table[17] = decodeString(decodeChars(""));
        table[18] = decodeString(decodeChars(""));
        table[19] = decodeString(decodeChars(""));
        table[20] = decodeString(decodeChars(""));
        table[21] = decodeString(decodeChars(""));
        table[22] = decodeString(decodeChars(""));
        table[23] = decodeString(decodeChars(""));
        table[24] = decodeString(decodeChars(""));
        table[25] = decodeString(decodeChars(""));
        table[26] = decodeString(decodeChars(""));
        table[27] = decodeString(decodeChars(""));
        table[28] = decodeString(decodeChars(""));
        table[29] = decodeString(decodeChars(""));
        table[30] = decodeString(decodeChars(""));
        table[31] = decodeString(decodeChars(""));
        table[32] = decodeString(decodeChars(""));
        table[33] = decodeString(decodeChars(""));
        table[34] = decodeString(decodeChars(""));
        table[35] = decodeString(decodeChars(""));
        table[36] = decodeString(decodeChars(""));
        table[37] = decodeString(decodeChars(""));
        table[38] = decodeString(decodeChars(""));
        table[39] = decodeString(decodeChars(""));
        table[40] = decodeString(decodeChars(""));
        table[41] = decodeString(decodeChars(""));
        table[42] = decodeString(decodeChars(""));
        table[43] = decodeString(decodeChars(""));
        table[44] = decodeString(decodeChars(""));
        table[45] = decodeString(decodeChars(""));
        table[46] = decodeString(decodeChars(""));
        table[47] = decodeString(decodeChars(""));
        table[48] = decodeString(decodeChars(""));
        table[49] = decodeString(decodeChars(""));
        strings = table;
        logger = Logger.getLogger(decodeString(decodeChars("")));
    }

    /**
     * A single-character input gets an extra XOR with 79 before decodeString applies its position
     * keys; longer inputs pass through unchanged.
     */
    private static char[] decodeChars(String encoded) {
        char[] chars = encoded.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 79;
        }

        return chars;
    }

    // XORs each character with a repeating five-value key
    private static String decodeString(char[] chars) {
        for (int i = 0; i < chars.length; ++i) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 44;
                    break;
                case 1:
                    key = 38;
                    break;
                case 2:
                    key = 28;
                    break;
                case 3:
                    key = 30;
                    break;
                default:
                    key = 79;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }

        // Interning makes equal results share one instance.
        return new String(chars).intern();
    }
}
