/*
 * Answers JMX session requests from the controller. handleEvent maps each incoming event's
 * operation to one of four actions: listing domains, querying MBeans, setting an attribute or
 * running an operation. When one of these four matches, or a failure is caught, it returns a reply
 * event that carries the request's operation, op id, session id and session type. MBean servers
 * are found through a lazily created ServerRegistry; its domain-to-servers map is cached in
 * serverMap and re-read when a domain is unknown. Queries become an ObjectName pattern plus a JMX
 * QueryExp, bounded by maxResults, maxAttributes and filterEntries. Requests for the agent's own
 * domain use a reflectively loaded class or WebSphereMBeanLoader, and operations run on the
 * Scheduler with a time limit.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.ServerRegistry;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.FilterEntry;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JmxAttributeCollector;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere.WebSphereMBeanLoader;
import com.fenvetra.ee.agent.commonservices.EventSink;
import com.fenvetra.ee.agent.commonservices.TransientSessionHandler;
import com.fenvetra.ee.agent.util.Log4jAdapter;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionFlags;
import com.fenvetra.ee.controller.api.constants.TransientOperationConstants;
import com.fenvetra.ee.controller.api.constants.TransientOperationConstants.OPERATIONS;
import com.fenvetra.ee.controller.api.constants.TransientOperationConstants.SESSION_TYPE;
import com.fenvetra.ee.controller.api.dto.jmx.Domains;
import com.fenvetra.ee.controller.api.dto.jmx.MBean;
import com.fenvetra.ee.controller.api.dto.jmx.MBeanAttribute;
import com.fenvetra.ee.controller.api.dto.jmx.MBeanExecuteOperation;
import com.fenvetra.ee.controller.api.dto.jmx.MBeanOperation;
import com.fenvetra.ee.controller.api.dto.jmx.MBeanOperationParameter;
import com.fenvetra.ee.controller.api.dto.jmx.MBeanOperationResult;
import com.fenvetra.ee.controller.api.dto.jmx.MBeanQuery;
import com.fenvetra.ee.controller.api.dto.jmx.MBeanSetAttribute;
import com.fenvetra.ee.controller.api.dto.jmx.QueryExpression;
import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationParameters;
import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationResult;
import com.fenvetra.ee.events.TransientEvent;
import com.fenvetra.ee.events.TransientEventData;
import com.fenvetra.ee.util.ConstantKeys;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import javax.management.Attribute;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.Query;
import javax.management.QueryExp;
import javax.management.ReflectionException;
import javax.management.loading.ClassLoaderRepository;

/**
 * JmxOperationHandler is the agent side TransientService
 * that takes care of handling and generating events for operations
 * as part of a JMX session.
 *
 */
public class JmxOperationHandler implements TransientSessionHandler {

    /**
     * Shared by every instance and handed to WebSphereMBeanLoader, ServerRegistry and, through
     * getLogger, to other classes in this package.
     */
    private static final Logger logger = Logger.getLogger(xorDecode(toXorChars("".toCharArray())));

    /**
     * Ties this handler to JMX sessions, so only JMX events are expected in handleEvent.
     */
    @Override
    public TransientOperationConstants.SESSION_TYPE getSessionType() {
        return TransientOperationConstants.SESSION_TYPE.JMX;
    }

    @Override
    public void onEvents(Set<TransientEvent> events, EventSink eventSink) {
        // no op. All events delivered on handleEvent()
    }

    @Override
    public void onEvent(TransientEvent event, EventSink eventSink) {
        // no op
    }

    /**
     * Non-null exactly while a session is bound; isActive reports on this field alone.
     */
    private String sessionKey = null;

    /**
     * Binding a key makes isActive return true until reset clears it again.
     */
    public void setSessionKey(String key) {
        this.sessionKey = key;
    }

    /**
     * Clears the session key, the reused RequestContext and the cached probe name, so the next
     * agent-domain query rebuilds them; probeConfigName, serverMap, serverRegistry and
     * webSphereLoader survive a reset.
     */
    @Override
    public void reset(String threadName) {
        sessionKey = null;
        context = null;
        probeName = null;
    }

    public String getSessionKey() {
        return this.sessionKey;
    }

    /**
     * Whether a session is running depends only on the session key, not on any cached server or
     * context state.
     */
    @Override
    public boolean isActive() {
        return null != this.sessionKey;
    }

    /**
     * Cap on MBeans that one collectBeans call adds for one server; the counter restarts for each
     * server, so a multi-server result can exceed it. Being volatile, changes made from other
     * threads take effect on the next query.
     */
    public static int DEFAULT_MAX_RESULTS = 1000;
    public static volatile int maxResults = DEFAULT_MAX_RESULTS;

    /**
     * An MBean whose attribute count is above this limit gets no attribute values at all; see
     * addAttributes.
     */
    public static int DEFAULT_MAX_ATTRIBUTES = 500;
    public static volatile int maxAttributes = DEFAULT_MAX_ATTRIBUTES;

    /**
     * Zero-length arrays shared by all callers through getEmptyStrings and getEmptyObjects, which
     * saves allocating a new empty array per request.
     */
    private static final String EMPTY_STRINGS[] = new String[0];
    private static final Object EMPTY_OBJECTS[] = new Object[0];

    /**
     * Compared with JmxService.serverType to decide whether agent-domain queries go to
     * WebSphereMBeanLoader instead of queryBeans.
     */
    public static final String WEBSPHERE_SERVER_TYPE =
            xorDecode(toXorChars("".toCharArray()));
    /**
     * Queries whose domain equals this, ignoring case, run queryMBeans with the reflective
     * callback path enabled.
     */
    public static final String JVM_DOMAIN =
            xorDecode(toXorChars("".toCharArray()));
    // the name of the application domain under which the probe lives
    public static final String AGENT_DOMAIN =
            xorDecode(toXorChars("".toCharArray()));

    /**
     * The scheduler is used only by executeOperation, which runs MBean invocations on it so that a
     * stuck operation cannot hold the caller past the time limit.
     */
    public JmxOperationHandler(Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    /**
     * Always null: nothing is queued here, because every reply is returned directly from
     * handleEvent.
     */
    @Override
    public List<TransientEventData> getPendingEvents() {
        return null;
    }

    /**
     * Always null for the same reason as getPendingEvents.
     */
    @Override
    public Set<TransientEventData> getEvents(Set<TransientEvent> allEvents) {
        return null;
    }

    /**
     * Dispatches on the event's operation and builds the reply. Any Throwable inside, including a
     * parse failure of an object name, is turned into an error reply instead of escaping. Unknown
     * operations give null.
     */
    @Override
    public TransientEventData handleEvent(TransientEvent event) {
        // Read once so the flag cannot change halfway through one request; when it is set, the
        // loops in this class stop after their first element.
        final boolean collectGarbage = AgentFlags.singleIteration;

        try {
            // debug
            if (logger.isDebugEnabled()) {
                // Builds one debug line naming the operation, session type, session id, op id and
                // each parameter, rendered by its request type.
                StringBuilder str = new StringBuilder();
                str.append(strings[44]).append(event.getOperation()).append(strings[46]).append(event.getSessionType()).append(strings[42]).append(event.getSessionId()).append(strings[15]).append(strings[45]).append(event.getOpId()).append(strings[51]);
                if (event.getNvpList() != null) {
                    for (int i = 0; i < event.getNvpList().length; i++) {
                        if (i > 0) {
                            str.append(strings[47]);
                        }
                        Object param = event.getNvpList()[i];
                        // With the flag off, a matched parameter moves on to the next one; with it
                        // on, the checks fall through and the loop ends after the first parameter.
                        if (param instanceof MBeanQuery) {
                            MBeanQuery jmxQuery = (MBeanQuery) param;
                            str.append(strings[41]).append(jmxQuery).append("");
                            if (!collectGarbage) {
                                continue;
                            }
                        }

                        if (param instanceof MBeanSetAttribute) {
                            MBeanSetAttribute jmxSetAttribute = (MBeanSetAttribute) param;
                            str.append(strings[48]).append(jmxSetAttribute).append("");
                            if (!collectGarbage) {
                                continue;
                            }
                        }

                        if (param instanceof MBeanExecuteOperation) {
                            MBeanExecuteOperation jmxExecuteOperation = (MBeanExecuteOperation) param;
                            str.append(strings[50]).append(jmxExecuteOperation).append("");
                        }

                        if (collectGarbage) {
                            break;
                        }
                    }
                }

                str.append(strings[52]);
                logger.debug(str.toString());
            }

            // Maps the operation string onto the enum. If the lookup gives null, the switch throws
            // a NullPointerException, which the outer catch turns into an error reply.
            TransientOperationConstants.OPERATIONS op = ConstantKeys.lookup(TransientOperationConstants.OPERATIONS.class, event.getOperation());
            switch (op) {
                case GET_DOMAINS:
                    // Re-read on every GET_DOMAINS, so the domain list reflects the registry now
                    // and later getServers calls use the fresh map.
                    serverMap = getServerMap(); // force the refresh of the server map
                    Domains domains = new Domains();
                    domains.setDomains(serverMap.keySet().toArray(new String[serverMap.keySet().size()]));

                    // Echoing operation, op id, session id and session type lets the controller
                    // match this reply to its request; every branch below repeats this pattern.
                    TransientEvent domainsEvent = new TransientEventData();
                    domainsEvent.setOperation(event.getOperation());
                    domainsEvent.setOpId(event.getOpId());
                    domainsEvent.setSessionId(event.getSessionId());
                    domainsEvent.setSessionType(event.getSessionType());
                    domainsEvent.setData(new ITransientOperationResult[]{domains});
                    return (TransientEventData) domainsEvent;

                // Routing uses only the first parameter's domain, compared ignoring case. The
                // agent domain goes to WebSphereMBeanLoader on WebSphere or to queryBeans
                // otherwise, the JVM domain goes to queryMBeans with callbacks, and any other
                // domain goes to queryMBeans without them.
                case QUERY_MBEANS:
                    MBean[] mbeans = null;
                    ITransientOperationParameters[] params = event.getNvpList();
                    if (null != params && params.length > 0) {
                        MBeanQuery mbeanQuery = (MBeanQuery) params[0];
                        if (AGENT_DOMAIN.equalsIgnoreCase(mbeanQuery.getDomain())) {
                            if (WEBSPHERE_SERVER_TYPE.equals(JmxService.serverType)) { // if we are running in Websphere then load special mbeans
                                // Created on first use and kept for the life of this handler,
                                // including across reset.
                                if (null == webSphereLoader) {
                                    webSphereLoader = new WebSphereMBeanLoader(new Log4jAdapter(logger));
                                }
                                mbeans = webSphereLoader.queryBeans(mbeanQuery);
                            } else {
                                mbeans = queryBeans(mbeanQuery);
                            }
                        } else {
                            if (JVM_DOMAIN.equalsIgnoreCase(mbeanQuery.getDomain())) { // apply special callback for JVM beans
                                mbeans = queryMBeans(event, true);
                            } else {
                                mbeans = queryMBeans(event, false);
                            }
                        }
                    }

                    TransientEvent mbeansEvent = new TransientEventData();
                    mbeansEvent.setOperation(event.getOperation());
                    mbeansEvent.setOpId(event.getOpId());
                    mbeansEvent.setSessionId(event.getSessionId());
                    mbeansEvent.setSessionType(event.getSessionType());

                    // A missing parameter leaves mbeans null, which becomes an empty array so the
                    // reply data is not null.
                    mbeansEvent.setData(mbeans == null ? new MBean[0] : mbeans);
                    return (TransientEventData) mbeansEvent;

                // The single slot stays null when there is no parameter or when the target lies in
                // the agent domain, so attributes of the agent's own MBeans are not written from
                // here.
                case SET_ATTRIBUTE:
                    MBeanOperationResult[] setResult = new MBeanOperationResult[]{null};
                    params = event.getNvpList();
                    if (null != params && params.length > 0) {
                        MBeanSetAttribute jmxQuery = (MBeanSetAttribute) params[0];
                        // A malformed name throws MalformedObjectNameException here, which ends up
                        // as an error reply from the outer catch.
                        ObjectName name = new ObjectName(jmxQuery.getObjectName());
                        if (!AGENT_DOMAIN.equalsIgnoreCase(name.getDomain())) {
                            setResult[0] = setAttribute(jmxQuery);
                        }
                    }

                    TransientEvent setEvent = new TransientEventData();
                    setEvent.setOperation(event.getOperation());
                    setEvent.setOpId(event.getOpId());
                    setEvent.setSessionId(event.getSessionId());
                    setEvent.setSessionType(event.getSessionType());
                    setEvent.setData(setResult);
                    return (TransientEventData) setEvent;

                // Same shape as SET_ATTRIBUTE: operations on agent-domain MBeans are not run, and
                // that slot stays null.
                case EXECUTE_OPERATION:
                    MBeanOperationResult[] execResult = new MBeanOperationResult[]{null};
                    params = event.getNvpList();
                    if (null != params && params.length > 0) {
                        MBeanExecuteOperation jmxQuery = (MBeanExecuteOperation) params[0];
                        ObjectName name = new ObjectName(jmxQuery.getObjectName());
                        if (!AGENT_DOMAIN.equalsIgnoreCase(name.getDomain())) {
                            execResult[0] = executeOperation(jmxQuery);
                        }
                    }

                    TransientEvent execEvent = new TransientEventData();
                    execEvent.setOperation(event.getOperation());
                    execEvent.setOpId(event.getOpId());
                    execEvent.setSessionId(event.getSessionId());
                    execEvent.setSessionType(event.getSessionType());
                    execEvent.setData(execResult);

                    return (TransientEventData) execEvent;

                // Unmatched operations leave the switch and the method returns null instead of a
                // reply.
                default:
                    break;
            }


        } catch (Throwable e) {
            // The error reply carries an empty MBean array, and its message is the logged text
            // followed by the exception's own message.
            StringBuilder str = new StringBuilder();
            str.append(strings[40]).append(event.getOperation()).append(strings[46]).append(event.getSessionType()).append(strings[42]).append(event.getSessionId()).append(strings[43]).append(event.getOpId()).append(strings[49]);
            String errorMsg = str.toString();
            logger.error(errorMsg, e);

            TransientEvent errorEvent = new TransientEventData();
            errorEvent.setOperation(event.getOperation());
            errorEvent.setOpId(event.getOpId());
            errorEvent.setSessionId(event.getSessionId());
            errorEvent.setSessionType(event.getSessionType());
            errorEvent.setData(new MBean[0]);
            errorEvent.setExceptionMessage(errorMsg + e.getMessage());

            return (TransientEventData) errorEvent;
        }

        return null;
    }

    /**
     * Schedules an MBeanInvocationTask with zero delay and waits on it with a limit of 10 * 1000
     * units, as ScheduledTask.get defines them. A timeout or any other failure is reported as an
     * error MBeanOperationResult instead of being thrown.
     */
    @SuppressWarnings("unchecked")
    private MBeanOperationResult executeOperation(MBeanExecuteOperation jmxExecuteOperation) {
        MBeanOperationResult ret;
        MBeanInvocationTask invocationTask = new MBeanInvocationTask(this, jmxExecuteOperation);
        ScheduledTask task = scheduler.schedule(invocationTask, 0l, AgentTimeUnit.SECONDS);

        try {
            ret = (MBeanOperationResult) task.get(10 * 1000);
        } catch (TimeoutException t) {
            ret = new MBeanOperationResult(true, strings[62] + jmxExecuteOperation + strings[64] + t.getMessage());
            logger.error(strings[62] + jmxExecuteOperation + strings[65], t);
        } catch (Throwable t) {
            ret = new MBeanOperationResult(true, strings[62] + jmxExecuteOperation + strings[63] + t.getMessage());
            logger.error(strings[62] + jmxExecuteOperation + strings[63], t);
        }

        return ret;
    }

    /**
     * Applies the attribute on every MBean server registered for the name's domain, converting the
     * value separately per server against that server's MBean. The first exception stops the
     * remaining servers and returns an error result with its message. A domain with no servers
     * runs no loop and still reports success.
     */
    private MBeanOperationResult setAttribute(MBeanSetAttribute setAttr) {
        boolean collectGarbage = AgentFlags.singleIteration;
        MBeanOperationResult ret;
        try {
            ObjectName name = new ObjectName(setAttr.getObjectName());
            Set servers = getServers(name.getDomain());
            for (Iterator i = servers.iterator(); i.hasNext();) {
                MBeanServer server = (MBeanServer) i.next();
                Object attrValue = JmxAttributeCollector.convertAttributeValue(setAttr.getAttributeName(),
                        setAttr.getValue(), name, server);

                Attribute attribute = new Attribute(setAttr.getAttributeName(), attrValue);
                server.setAttribute(name, attribute);

                if (collectGarbage) {
                    break;
                }
            }
            ret = new MBeanOperationResult(false, "");
        } catch (Exception e) {
            ret = new MBeanOperationResult(true, e.getMessage());
            logger.error(strings[53] + setAttr.toString(), e);
        }

        return ret;
    }

    /**
     * Builds a JMX filter and a name pattern from the first MBeanQuery parameter, then gathers
     * matching MBeans from every server of the pattern's domain into one list. When callbacks are
     * on, a class loaded from each server decides how that server is queried. Returns null when
     * the event has no parameters.
     */
    @SuppressWarnings("unchecked")
    private MBean[] queryMBeans(TransientEvent event, boolean applyCallbacks) throws MalformedObjectNameException {
        boolean collectGarbage = AgentFlags.singleIteration;

        ITransientOperationParameters[] params = event.getNvpList();

        if (null != params && params.length > 0) {
            QueryExp query = null;
            MBeanQuery jmxQuery = (MBeanQuery) params[0];
            QueryExpression[] queryExpressions = jmxQuery.getQueryExpressions();
            // Expressions are folded left; for example a, b and c under the AND operator become
            // and(and(a, b), c). If the operator matches neither table entry, query stays null and
            // only the name pattern filters.
            if (null != queryExpressions && queryExpressions.length > 0) {
                if (strings[12].equals(jmxQuery.getQueryLogicalOperator())) {
                    int expressionsNum = queryExpressions.length;
                    query = toQueryExp(queryExpressions[0]);

                    for (int i = 1; i < expressionsNum; i++) {
                        query = Query.and(query, toQueryExp(queryExpressions[i]));

                        if (collectGarbage) {
                            break;
                        }
                    }
                } else {
                    if (strings[21].equals(jmxQuery.getQueryLogicalOperator())) {
                        int expressionsNum = queryExpressions.length;
                        query = toQueryExp(queryExpressions[0]);

                        for (int i = 1; i < expressionsNum; i++) {
                            query = Query.or(query, toQueryExp(queryExpressions[i]));

                            if (collectGarbage) {
                                break;
                            }
                        }
                    }
                }
            }

            // Pattern to match MBeans on.

            boolean namesOnly = false;
            // The pattern starts from the requested domain. A non-empty MBean pattern is appended
            // to it; otherwise only a fixed suffix is appended and namesOnly is set, so results
            // carry names without attributes or operations.
            StringBuilder sb = new StringBuilder();
            sb.append(jmxQuery.getDomain()).append("");

            if (!StringUtils.isEmpty(jmxQuery.getMbeanPattern())) {
                sb.append(jmxQuery.getMbeanPattern());

                if (collectGarbage) {
                    sb.append("");
                    namesOnly = true;
                }
            } else {
                sb.append("");
                namesOnly = true;
            }

            if (logger.isDebugEnabled() && namesOnly) {
                logger.debug(strings[13]);
            }

            String pattern = sb.toString();
            // A pattern that is not a valid ObjectName throws here; the method declares it, and
            // handleEvent turns it into an error reply.
            final ObjectName on = new ObjectName(pattern);

            // Find all MBeanServers that have domain specified in the above query
            Set servers = getServers(on.getDomain());

            // Logs the domain and every server found for it; this is skipped entirely unless debug
            // is enabled.
            if (logger.isDebugEnabled()) {
                sb.setLength(0);
                sb.append(strings[18]).append(on.getDomain()).append(strings[14]);
                for (Iterator it = servers.iterator(); it.hasNext();) {
                    sb.append(strings[19]).append(it.next()).append(strings[15]);
                    if (collectGarbage) {
                        break;
                    }
                }
                sb.append(strings[17]);
                logger.debug(sb.toString());
            }


            // One list collects results from all servers; it is passed to QueryCallback and
            // collectBeans so each server appends to it.
            final List beanList = new ArrayList();

            // Loop through all the MBeanServers found and we build up a list of MBeans from them
            for (Iterator it = servers.iterator(); it.hasNext();) {
                MBeanServer server = (MBeanServer) it.next();

                // When querying JVM MBeans, invoke callback that will handle some special JVM beans
                retry:
                {
                    // Leaving the labelled block with break retry skips the collectBeans call
                    // below for this server. In callback mode that happens on every path except
                    // ClassNotFoundException with the flag set, so otherwise the loaded class is
                    // solely responsible for that server's beans.
                    if (applyCallbacks) {
                        try {
                            Class clazz = loadClass(server, strings[7]);
                            if (clazz != null) {
                                Method method = clazz.getMethod(strings[1], ReflectionFlags.paramTypes);
                                QueryCallback callback =
                                        new QueryCallback(this, beanList, query, jmxQuery, namesOnly, on, server);
                                // The loaded class's static method receives the callback and
                                // answers whether to stop; true ends the loop over servers, so the
                                // remaining servers are not queried.
                                boolean stop = (Boolean) method.invoke(null, new Object[]{callback});
                                if (stop && !collectGarbage) {
                                    break; // this will just break out of this for loop
                                }
                            }
                            break retry;
                        } catch (NoSuchMethodException e) {
                            // Each reflective failure is logged and only this server is skipped;
                            // the loop goes on to the next server.
                            logger.error(strings[22], e);
                            break retry;
                        } catch (IllegalAccessException e) {
                            logger.error(strings[16], e);
                            break retry;
                        } catch (InvocationTargetException e) {
                            logger.error(strings[20], e);
                            break retry;
                        } catch (ClassNotFoundException e) {
                            logger.error(strings[23], e);
                            if (!collectGarbage) {
                                break retry;
                            }
                        }
                    }

                    // runs when no callback was applied for this server
                    if (collectBeans(beanList, query, jmxQuery, namesOnly, on, server)) {
                        // A true return means maxResults was reached on this server, so the
                        // remaining servers are not queried.
                        if (!collectGarbage) {
                            break; // this will just break out of this for loop
                        }
                    }
                }

                if (collectGarbage) {
                    break;
                }
            }

            return (MBean[]) beanList.toArray(new MBean[beanList.size()]);
        }
        return null;
    }

    /**
     * Asks one server for names matching the pattern and filter, then adds one MBean per name to
     * the list, either name only or with filtered attributes and operations. Names whose info
     * cannot be read, for example because the MBean was unregistered after queryNames, are logged
     * at debug, skipped and not counted. Returns true only when maxResults stops the collection.
     */
    private boolean collectBeans(List list, QueryExp query, MBeanQuery jmxQuery, boolean namesOnly, ObjectName on, MBeanServer server) {
        boolean collectGarbage = AgentFlags.singleIteration;
        // collect mbeans
        if (logger.isDebugEnabled()) {
            logger.debug(strings[56] + on + "");
        }

        Set names = server.queryNames(on, query);

        if (names.size() > 0) {
            int counter = 0;
            StringBuilder sb = new StringBuilder();

            // Loop through each MBean build up the attributes
            for (Iterator i2 = names.iterator(); i2.hasNext();) {
                ObjectName name = (ObjectName) i2.next();

                // If we have enough MBeans stop the collection
                if (counter >= maxResults) {
                    logger.info(strings[54] + maxResults + strings[55]);
                    return true;
                }

                // Name-only entries are flagged as having no attributes and carry an empty
                // attribute array.
                if (namesOnly) {
                    MBean mbean = new MBean();
                    mbean.setObjectName(buildKey(name, sb));
                    mbean.setAttributesPresent(false);
                    mbean.setAttributes(new MBeanAttribute[0]);
                    list.add(mbean);
                    counter++;

                    if (!collectGarbage) {
                        continue;
                    }
                }

                try {
                    MBeanInfo info = server.getMBeanInfo(name);

                    // lets figure out if there are ignored attributes or operations
                    FilterEntry entry = null;
                    // The first entry whose filter accepts the name wins, so the order of
                    // filterEntries decides which exclusions apply; null means nothing is
                    // excluded.
                    for (FilterEntry curEntry: filterEntries) {
                        if (curEntry.getFilter().apply(name)) {
                            entry = curEntry;
                            break;
                        }
                    }

                    MBean mbean = new MBean();
                    // The StringBuilder is shared across names; buildKey clears it before each
                    // use.
                    mbean.setObjectName(buildKey(name, sb));
                    addAttributes(jmxQuery, server, name, entry, mbean, info.getAttributes());
                    addOperations(entry, mbean, info.getOperations());
                    list.add(mbean);
                    counter++;

                } catch (InstanceNotFoundException e) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(strings[58], e);
                    }
                } catch (IntrospectionException e) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(strings[58], e);
                    }
                } catch (ReflectionException e) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(strings[58], e);
                    }
                }

                if (collectGarbage) {
                    break;
                }
            }
            // end of loop through MBeans

            if (!collectGarbage) {
                return false;
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug(strings[57] + on + "");
        }

        return false;
    }

    /**
     * Copies each operation's name, description, return type and parameter signature into the
     * MBean unless the filter entry excludes it. If all operations are excluded as a whole,
     * nothing is set. If each one is excluded by name, an empty array is set.
     */
    private void addOperations(FilterEntry entry, MBean mbean, MBeanOperationInfo[] opsInfo) {
        boolean collectGarbage = AgentFlags.singleIteration;
        if (entry != null && entry.isAllOperationsExcluded()) {
            return;
        }
        if (opsInfo != null && opsInfo.length > 0) {
            List operations = new ArrayList(opsInfo.length);
            for (MBeanOperationInfo operationInfo : opsInfo) {
                if (!isOperationExcluded(entry, operationInfo.getName())) {
                    MBeanOperation operation = new MBeanOperation(operationInfo.getName(),
                            operationInfo.getDescription());
                    operation.setReturnType(operationInfo.getReturnType());
                    MBeanParameterInfo[] paramsInfo = operationInfo.getSignature();
                    if (paramsInfo != null && paramsInfo.length > 0) {
                        MBeanOperationParameter[] mbeanParams =
                                new MBeanOperationParameter[paramsInfo.length];
                        for (int i = 0; i < mbeanParams.length; i++) {
                            MBeanParameterInfo info = paramsInfo[i];
                            mbeanParams[i] =
                                    new MBeanOperationParameter(info.getName(), info.getDescription(), info.getType());
                            if (collectGarbage) {
                                break;
                            }
                        }
                        operation.setParameters(mbeanParams);
                    }
                    operations.add(operation);
                }
                if (collectGarbage) {
                    break;
                }
            }
            final MBeanOperation[] opbeans = new MBeanOperation[operations.size()];
            mbean.setOperations((MBeanOperation[]) operations.toArray(opbeans));
        }
    }

    /**
     * Reads current values of the MBean's attributes and adds the collector's expansion of each to
     * the MBean. Attributes are skipped when excluded by the filter entry, absent from a non-empty
     * trend list, null-valued, or failing to read. An MBean with too many attributes gets none.
     */
    private void addAttributes(MBeanQuery jmxQuery, MBeanServer server, ObjectName name,
                               FilterEntry entry, MBean mbean,
                               MBeanAttributeInfo[] attrsInfo) {
        boolean collectGarbage = AgentFlags.singleIteration;
        if (null != attrsInfo && attrsInfo.length > 0) {
            if (logger.isDebugEnabled()) {
                logger.debug(strings[33] + attrsInfo.length + strings[29] + name + "");
            }
            // For example, with maxAttributes at 500, an MBean with 501 attributes gets an empty
            // array and attributesPresent false, while one with exactly 500 is read.
            if (attrsInfo.length + 0 > maxAttributes) {
                mbean.setAttributesPresent(false);
                mbean.setAttributes(new MBeanAttribute[0]);

                if (logger.isDebugEnabled()) {
                    logger.debug(strings[32] + (attrsInfo.length
                            + 0) + strings[28] + maxAttributes + strings[37] + mbean.getObjectName() + "");
                    if (!collectGarbage) {
                        return;
                    }
                } else {
                    return;
                }
            }

            boolean areTrendAttributesSpecified = false;
            Map trendAttributes = null;
            String[] attrsToTrend = jmxQuery.getAttributesToTrend();
            if (null != attrsToTrend && attrsToTrend.length > 0) {
                areTrendAttributesSpecified = true;
                if (logger.isTraceEnabled()) {
                    StringBuilder str = new StringBuilder();
                    str.append(strings[35]);
                    for (String attrToTrend: attrsToTrend) {
                        str.append(attrToTrend);

                        if (collectGarbage) {
                            break;
                        }
                    }
                    str.append("");

                    logger.trace(str.toString());
                }

                // Used as a set: values are null and only containsKey is consulted below.
                trendAttributes = new HashMap(attrsToTrend.length);
                for (String attr: attrsToTrend) {
                    trendAttributes.put(attr, null);

                    if (collectGarbage) {
                        break;
                    }
                }
            } else {
                if (logger.isTraceEnabled()) {
                    logger.trace(strings[34]);
                }
            }
            List attrs = new ArrayList(attrsInfo.length);

            for (int i = 0; i < attrsInfo.length; i++) {
                MBeanAttributeInfo info = attrsInfo[i];

                // With a trend list given, only attributes named in it are read, which limits
                // getAttribute calls to those names.
                if (areTrendAttributesSpecified && !trendAttributes.containsKey(info.getName())
                        && !collectGarbage) {
                    continue;
                }

                if (!isAttributeExcluded(entry, info.getName())) {
                    try {
                        // One server round trip per attribute; any exception, including an
                        // unreadable attribute, is logged at debug and that attribute is skipped.
                        Object value = server.getAttribute(name, info.getName());
                        if (value != null) {
                            List collectedAttrs = new ArrayList();
                            // A per-attribute list, so the trace count below reports how many
                            // entries this one attribute produced before they join the whole set.
                            JmxAttributeCollector.collectAttributes(info.getName(), value, collectedAttrs, info);
                            attrs.addAll(collectedAttrs);
                            if (logger.isTraceEnabled()) {
                                logger
                                        .trace(strings[36] + collectedAttrs.size() + strings[26] + info + strings[25]
                                                + mbean.getObjectName() + "");
                            }

                            if (!collectGarbage) {
                                continue;
                            }
                        }
                        if (logger.isDebugEnabled()) {
                            logger.debug(strings[30] + info.getName() + strings[24]);
                        }
                        if (collectGarbage) {
                            break;
                        }
                        continue;
                    } catch (Exception e) {
                        if (logger.isDebugEnabled()) {
                            logger.debug(strings[31] + info + strings[27] + e.getMessage());
                        }

                        if (!collectGarbage) {
                            continue;
                        }
                    }

                }

                if (logger.isDebugEnabled()) {
                    logger.debug(strings[38] + info + "");
                }

                if (collectGarbage) {
                    break;
                }
            }

            // Excluded and failed attributes are simply missing, so the array may be shorter than
            // attrsInfo or empty.
            final MBeanAttribute[] attrsbean = new MBeanAttribute[attrs.size()];


            mbean.setAttributes((MBeanAttribute[]) attrs.toArray(attrsbean));
            if (!collectGarbage) {
                return;
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug(strings[39] + name + "");
        }

    }

    /**
     * A null entry excludes nothing; otherwise a blanket flag or the name's presence among the map
     * keys excludes the attribute.
     */
    private boolean isAttributeExcluded(FilterEntry entry, String name) {
        return entry != null
                && (entry.isAllAttributesExcluded() || entry.getExcludedAttributes().containsKey(name));
    }

    /**
     * Same rule as isAttributeExcluded, applied to operation names.
     */
    private boolean isOperationExcluded(FilterEntry entry, String name) {
        return entry != null
                && (entry.isAllOperationsExcluded() || entry.getExcludedOperations().containsKey(name));
    }

    /**
     * Returns the MBeanServers registered for the given domain, refreshing the
     * server map once if the domain is not known; never returns <code>null</code>.
     */
    @SuppressWarnings("unchecked")
    private Set<MBeanServer> getServers(String domain) {
        // Loads the map on first use so no registry scan happens before the first request.
        if (null == serverMap) {
            serverMap = getServerMap();
        }

        Set result = serverMap.get(domain);
        // An unknown domain forces one re-read. A domain that still has no servers therefore
        // re-reads the map on every call, and this method then returns an empty set.
        if (null == result) {
            serverMap = getServerMap();
            result = serverMap.get(domain);
        }

        return (null != result ? result : Collections.EMPTY_SET);
    }

    /**
     * Text table filled once in the static block below. Code elsewhere reads it by fixed index, so
     * the positions must stay in step with every strings[n] use in this class.
     */
    private static final String[] strings;

    static {
        // Sixty-six slots, indexed 0 to 65, each produced by the same two helpers at the end of
        // the class.
        String[] values = new String[66];
        values[0] = xorDecode(toXorChars("".toCharArray()));
        values[1] = xorDecode(toXorChars("".toCharArray()));
        values[2] = xorDecode(toXorChars("".toCharArray()));
        values[3] = xorDecode(toXorChars("".toCharArray()));
        values[4] = xorDecode(toXorChars("".toCharArray()));
        values[5] = xorDecode(toXorChars("".toCharArray()));
        values[6] = xorDecode(toXorChars("".toCharArray()));
        values[7] = xorDecode(toXorChars("".toCharArray()));
        values[8] = xorDecode(toXorChars("".toCharArray()));
        values[9] = xorDecode(toXorChars("".toCharArray()));
        values[10] = xorDecode(toXorChars("".toCharArray()));
        values[11] = xorDecode(toXorChars("".toCharArray()));
        values[12] = xorDecode(toXorChars("".toCharArray()));
        values[13] = xorDecode(toXorChars("".toCharArray()));
        values[14] = xorDecode(toXorChars("".toCharArray()));
        values[15] = xorDecode(toXorChars("".toCharArray()));
        values[16] = xorDecode(toXorChars("".toCharArray()));
        values[17] = xorDecode(toXorChars("".toCharArray()));
        values[18] = xorDecode(toXorChars("".toCharArray()));
        values[19] = xorDecode(toXorChars("".toCharArray()));
        values[20] = xorDecode(toXorChars("".toCharArray()));
        values[21] = xorDecode(toXorChars("".toCharArray()));
        values[22] = xorDecode(toXorChars("".toCharArray()));
        values[23] = xorDecode(toXorChars("".toCharArray()));
        values[24] = xorDecode(toXorChars("".toCharArray()));
        values[25] = xorDecode(toXorChars("".toCharArray()));
        values[26] = xorDecode(toXorChars("".toCharArray()));
        values[27] = xorDecode(toXorChars("".toCharArray()));
        values[28] = xorDecode(toXorChars("".toCharArray()));
        values[29] = xorDecode(toXorChars("".toCharArray()));
        values[30] = xorDecode(toXorChars("".toCharArray()));
        values[31] = xorDecode(toXorChars("".toCharArray()));
        values[32] = xorDecode(toXorChars("".toCharArray()));
        values[33] = xorDecode(toXorChars("".toCharArray()));
        values[34] = xorDecode(toXorChars("".toCharArray()));
        values[35] = xorDecode(toXorChars("".toCharArray()));
        values[36] = xorDecode(toXorChars("".toCharArray()));
        values[37] = xorDecode(toXorChars("".toCharArray()));
        values[38] = xorDecode(toXorChars("".toCharArray()));
        values[39] = xorDecode(toXorChars("".toCharArray()));
        values[40] = xorDecode(toXorChars("".toCharArray()));
        values[41] = xorDecode(toXorChars("".toCharArray()));
        values[42] = xorDecode(toXorChars("".toCharArray()));
        values[43] = xorDecode(toXorChars("".toCharArray()));
        values[44] = xorDecode(toXorChars("".toCharArray()));
        values[45] = xorDecode(toXorChars("".toCharArray()));
        values[46] = xorDecode(toXorChars("".toCharArray()));
        values[47] = xorDecode(toXorChars("".toCharArray()));
        values[48] = xorDecode(toXorChars("".toCharArray()));
        values[49] = xorDecode(toXorChars("".toCharArray()));
        values[50] = xorDecode(toXorChars("".toCharArray()));
        values[51] = xorDecode(toXorChars("".toCharArray()));
        values[52] = xorDecode(toXorChars("".toCharArray()));
        values[53] = xorDecode(toXorChars("".toCharArray()));
        values[54] = xorDecode(toXorChars("".toCharArray()));
        values[55] = xorDecode(toXorChars("".toCharArray()));
        values[56] = xorDecode(toXorChars("".toCharArray()));
        values[57] = xorDecode(toXorChars("".toCharArray()));
        values[58] = xorDecode(toXorChars("".toCharArray()));
        values[59] = xorDecode(toXorChars("".toCharArray()));
        values[60] = xorDecode(toXorChars("".toCharArray()));
        values[61] = xorDecode(toXorChars("".toCharArray()));
        values[62] = xorDecode(toXorChars("".toCharArray()));
        values[63] = xorDecode(toXorChars("".toCharArray()));
        values[64] = xorDecode(toXorChars("".toCharArray()));
        values[65] = xorDecode(toXorChars("".toCharArray()));
        strings = values;
    }

    /**
     * Serves agent-domain queries. For each agent-domain server that has both probe MBeans, it
     * loads a class through that server's class loader repository. It then calls the class's
     * static method with the shared RequestContext and appends whatever MBeans come back. Failures
     * on one server are logged and the loop moves on; anything escaping the loop is rethrown as a
     * RuntimeException.
     */
    @SuppressWarnings("unchecked")
    private MBean[] queryBeans(
            MBeanQuery query) {
        final boolean collectGarbage = AgentFlags.singleIteration;

        try {
            // Find all MBeanServers that have the agent domain
            Set servers = getServers(AGENT_DOMAIN);


            // Both names are built lazily from the table; reset clears probeName only, so
            // probeConfigName is built once per handler.
            if (null == probeName) {
                probeName = new ObjectName(strings[2]);
            }
            if (null == probeConfigName) {
                probeConfigName = new ObjectName(strings[4]);
            }

            List beans = new ArrayList();

            for (Iterator i = servers.iterator(); i.hasNext();) {
                MBeanServer server = (MBeanServer) i.next();
                retry:
                {
                    try {
                        // Find all MBeans matching probeName
                        Set probeNames = server.queryNames(probeName, null);

                        // Find all MBeans matching probeConfigName
                        Set probeConfigNames = server.queryNames(probeConfigName, null);
                        // A server without the probe MBean, or without its configuration MBean, is
                        // logged as a warning and skipped.
                        if (probeNames.isEmpty()) {
                            logger.warn(strings[0] + server + "");
                            if (!collectGarbage) {
                                break retry;
                            }
                        }

                        if (probeConfigNames.isEmpty()) {
                            logger.warn(strings[6] + server + "");
                            if (!collectGarbage) {
                                break retry;
                            }
                        }

                        if (logger.isDebugEnabled()) {
                            logger.debug(strings[3] + server + "");
                        }

                        Class clazz = loadClass(server, strings[7]);
                        if (clazz != null) {
                            Method method =
                                    clazz.getMethod(strings[1],
                                            ReflectionFlags.paramTypes);
                            // invoke the code to query beans
                            // reusing a single context instance
                            if (null == context) {
                                // One context is reused across servers and calls. Its server, name
                                // and query fields are overwritten before each invocation, so
                                // after the loop it describes only the last server queried.
                                context = new RequestContext(this, null);
                            }
                            context.server = server;
                            // The set from queryNames has no defined order, so with several probe
                            // MBeans whichever the iterator yields first is passed.
                            context.name = (ObjectName) probeNames.iterator().next();
                            context.query = query;
                            MBean[] results = (MBean[]) method.invoke(null, new Object[]{context});
                            if (null != results) {
                                beans.addAll(Arrays.asList(results));
                            }

                        }

                    } catch (Throwable t) {
                        logger.error(strings[5], t);
                    }
                }

                if (collectGarbage) {
                    break;
                }
            }

            return (MBean[]) beans.toArray(new MBean[beans.size()]);
        }
        catch (Throwable t) {
            // The cause is wrapped so handleEvent's catch reports it as an error reply.
            throw new RuntimeException(t);
        }
    }

    /**
     * Loads a class from the MBean server's ClassLoaderRepository.
     * Returns null if the server has no repository.
     */
    private Class loadClass(MBeanServer server, String className)
            throws ClassNotFoundException {
        // ClassNotFoundException from the repository is not caught here; queryMBeans and
        // queryBeans handle it themselves.
        Class res = null;
        ClassLoaderRepository repository =
                MBeanServerFactory.getClassLoaderRepository(server);

        if (null != repository) {
            res = repository.loadClass(className);
            if (null != res && logger.isTraceEnabled()) {
                logger.trace(strings[61] + className + strings[60] + repository + "");
            }

        } else {
            if (logger.isDebugEnabled()) {
                logger.debug(strings[59] + server + "");
            }
        }

        return res;
    }

    /**
     * <p>
     * Builds a key for a map.
     * </p>
     *
     * @param name The name of the MBean;
     * @return The key.
     */
    private String buildKey(ObjectName name, StringBuilder sb) {
        // Clearing first lets one builder be reused across many names without old content leaking
        // into the key.
        sb.setLength(0);

        // The key joins the domain and the key property list in the order the ObjectName was
        // written, not in canonical sorted order.
        sb.append(name.getDomain()).append("").append(name.getKeyPropertyListString());

        return sb.toString();
    }

    /**
     * <p>
     * Creates a query expression.
     * </p>
     *
     * @param qe The query pieces.
     * @return The query expression.
     */
    private QueryExp toQueryExp(QueryExpression qe) {
        QueryExp exp = null;

        String attr = qe.getName();
        String value = qe.getVaue();

        if (strings[9].equals(qe.getQueryExpressionType())) {
            exp = Query.match(Query.attr(attr), Query.value(value));
        } else {
            if (strings[10].equals(qe.getQueryExpressionType())) {
                exp = Query.anySubString(Query.attr(attr), Query.value(value));
            } else {
                if (strings[8].equals(qe.getQueryExpressionType())) {
                    exp = Query.initialSubString(Query.attr(attr), Query.value(value));
                } else {
                    if (strings[11].equals(qe.getQueryExpressionType())) {
                        exp = Query.finalSubString(Query.attr(attr), Query.value(value));
                    }
                }
            }
        }

        return exp;
    }

    /**
     * Created on first getServerMap call with JmxService.appName and kept for the life of this
     * handler.
     */
    private ServerRegistry serverRegistry;
    /**
     * Maps domain names to the servers carrying them; it is replaced as a whole on refresh, and
     * volatile makes the new map visible to other threads.
     */
    private volatile Map<String, Set<MBeanServer>> serverMap;

    /**
     * Each call returns whatever the registry reports at that moment; getServers and GET_DOMAINS
     * store the result in serverMap.
     */
    private Map<String, Set<MBeanServer>> getServerMap() {
        if (serverRegistry == null) {
            serverRegistry = new ServerRegistry(new Log4jAdapter(logger), JmxService.appName);
        }
        return serverRegistry.getServerMap();
    }

    /**
     * Arrays become one string via arrayToString, and any boxed number becomes a long, with
     * fractions truncated toward zero: 2.9 gives 2, and -2.9 gives -2. Strings are parsed as a
     * long and then as a double, so "42" gives 42, "1e3" gives 1000, and "abc" stays "abc". Other
     * objects become their toString. A null value throws NullPointerException at getClass.
     */
    public Object normalizeValue(Object value) {
        Object normalizedValue = null;
        if (value.getClass().isArray()) {
            normalizedValue = arrayToString(value);
        } else {
            if (value instanceof Long) {
                normalizedValue = ((Long) value).longValue();
            } else {
                if (value instanceof Integer) {
                    normalizedValue = ((Integer) value).longValue();
                } else {
                    if (value instanceof Float) {
                        normalizedValue = ((Float) value).longValue();
                    } else {
                        if (value instanceof Double) {
                            normalizedValue = ((Double) value).longValue();
                        } else {
                            if (value instanceof Short) {
                                normalizedValue = ((Short) value).longValue();
                            } else {
                                if (value instanceof Byte) {
                                    normalizedValue = ((Byte) value).longValue();
                                } else {
                                    if (value instanceof String) {
                                        String val = (String) value;
                                        try {
                                            long num = Long.parseLong(val);
                                            normalizedValue = num;
                                        } catch (NumberFormatException nfe) {
                                            try {
                                                double num = Double.parseDouble(val);
                                                // A double beyond the long range narrows to
                                                // Long.MAX_VALUE or Long.MIN_VALUE, following Java
                                                // conversion rules.
                                                normalizedValue = ((Double) num).longValue();
                                            } catch (NumberFormatException nfe1) {
                                                normalizedValue = value;
                                            }
                                        }
                                    } else {
                                        normalizedValue = value.toString();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return normalizedValue;
    }

    /**
     * Uses java.lang.reflect.Array so primitive arrays work too. Each element goes through
     * normalizeValue, so nested arrays are flattened into the same text. Null elements add nothing
     * between the delimiters.
     */
    private Object arrayToString(Object array) {
        boolean collectGarbage = AgentFlags.singleIteration;
        StringBuilder sb = new StringBuilder();
        sb.append("");
        int length = Array.getLength(array);

        for (int i = 0; i < length; i++) {
            if (i > 0) {
                sb.append("");
            }
            Object val = Array.get(array, i);
            if (val != null) {
                sb.append(normalizeValue(val).toString());
            }
            if (collectGarbage) {
                break;
            }
        }
        sb.append("");
        return sb.toString();
    }

    /**
     * These static bridges let other classes in this package reach this handler's private server
     * lookup, bean collection, class loading, logger and shared empty arrays.
     */
    static Set getServersStatic(JmxOperationHandler handler, String domain) {
        return handler.getServers(domain);
    }

    static Object[] getEmptyObjects() {
        return EMPTY_OBJECTS;
    }

    static String[] getEmptyStrings() {
        return EMPTY_STRINGS;
    }

    static Logger getLogger() {
        return logger;
    }

    /**
     * Lets the callback reuse the normal collection path, with the same maxResults cap and
     * true-means-stop return.
     */
    static boolean collectBeansStatic(JmxOperationHandler handler, List beanList,
                                      QueryExp query, MBeanQuery jmxQuery,
                                      boolean namesOnly, ObjectName on,
                                      MBeanServer server) {
        return handler.collectBeans(beanList, query, jmxQuery, namesOnly, on, server);
    }

    static Class loadClassStatic(JmxOperationHandler handler, MBeanServer server, String className)
            throws ClassNotFoundException {
        return handler.loadClass(server, className);
    }

    /**
     * Replaced as a whole list by outside code; it starts as an immutable empty list, which means
     * no MBean has exclusions.
     */
    public static volatile List<FilterEntry> filterEntries = Collections.emptyList();

    /**
     * Created lazily by queryBeans and dropped by reset.
     */
    private RequestContext context;

    /**
     * Name patterns for the probe MBean and its configuration MBean, queried on each agent-domain
     * server.
     */
    private ObjectName probeName,
            probeConfigName;

    /**
     * Final and supplied by the constructor; executeOperation depends on it being set.
     */
    private final Scheduler scheduler;

    private WebSphereMBeanLoader webSphereLoader = null;

    /**
     * Applies a fixed mask only to a one-character array and leaves longer or empty arrays as they
     * are. It changes the given array in place and returns that same array.
     */
    private static char[] toXorChars(final char[] x) {
        if (x.length == 1) {
            x[0] ^= 0x4e;
        }
        return x;
    }
    /**
     * XORs each character in place with one of five fixed masks chosen by position modulo 5. It
     * then interns the resulting string, so equal results share one instance.
     */
    private static String xorDecode(final char[] x) {
        int l = x.length;
        char[] oa = x;
        for (int i = 0;i < l;i++) {
            oa[i] = (char) (oa[i] ^ (i % 5 == 0 ? 111 : i % 5 == 1 ? 59 : i % 5 == 2 ? 82 : i % 5 == 3 ? 10 : 78));
        }
        return new String(oa).intern();
    }
}
