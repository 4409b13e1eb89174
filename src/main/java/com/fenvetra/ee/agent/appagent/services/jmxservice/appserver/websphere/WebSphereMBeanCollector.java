package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere;

import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.MBeanMetricTarget;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.MetricAttribute;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.MetricHandler;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.MetricValueExtractor;
import com.fenvetra.ee.agent.util.AgentCounters;
import com.fenvetra.ee.agent.util.reflect.ReflectionFlags;
import com.fenvetra.protocol.MetricHandle;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.loading.ClassLoaderRepository;

/**
 * Collects metric values from WebSphere stats objects returned by MBean
 * queries and passes them to {@link MetricHandler} for translation into
 * Metric Records.
 */
public class WebSphereMBeanCollector
{

    private static final Logger logger = Logger
        .getLogger(fromXorChars(toXorChars("")));

    private MBeanServer mbeanServer;

    private Class mbeanClass;
    
    private Method registerMethod = null;
    
    private static final String classNameA = fromXorChars(toXorChars(""));
    
    private static final String classNameB = fromXorChars(toXorChars(""));
    
    private Method getMethod = null;

    private Object mbeanArray = null;

    private Object[] invokeArgs = new Object[] { mbeanArray };

    private String[] invokeSignature = null;

    private Object[] constructorArgs = new Object[1];

    private Class[] constructorTypes = new Class[] { String.class };

    /**
     * Classes of the returned stat values. The matching class selects the
     * accessor method used to read the value.
     */
    private Class accessorTypeA = null;

    private Class accessorTypeB = null;

    private Class accessorTypeC = null;
    
    private Class accessorTypeD = null;

    /**
     * Names of accessor methods to be used for collecting metrics.
     */
    private static final String nameGetterName = fromXorChars(toXorChars(""));

    private static final String childrenGetterName = fromXorChars(toXorChars(""));

    private static final String valueGetterName = fromXorChars(toXorChars(""));

    /**
     * Method objects used for stat traversal and metric collection.
     */
    private Method accessorMethodA = null;

    private Method accessorMethodB = null;

    private Method accessorMethodC = null;

    /**
     * Names of the methods used for stat traversal.
     */
    private static final String nameMethodName = fromXorChars(toXorChars(""));

    private static final String childrenMethodName = fromXorChars(toXorChars(""));

    private Method nameMethod = null;

    private Method childrenMethod = null;

    private static final String getterName = fromXorChars(toXorChars(""));

    private static final String arrayPrefix = fromXorChars(toXorChars(""));

    private static final String indexPrefix = fromXorChars(toXorChars(""));

    /**
     * Empty arguments for no-argument reflective calls.
     */
    private Object[] noArgs = new Object[0];

    private Class[] noArgTypes = new Class[0];

    private MetricHandler resultHandler;

    private CollectorCallback listener;

    private boolean collecting = false;

    private static final String[] messages = { fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")) };

    private static final String queryOperationName = fromXorChars(toXorChars(""));
    private static final String classNameD = fromXorChars(toXorChars(""));
    private static final String classNameE = fromXorChars(toXorChars(""));
    private static final String classNameF = fromXorChars(toXorChars(""));
    private static final String classNameG = fromXorChars(toXorChars(""));
    
    public WebSphereMBeanCollector(MBeanServer mbeanServer, MetricHandler resultHandler)
    {
        int mode = AgentCounters.flowMode;
        this.stringArrayClass = String[].class;

        this.registerMethod = null;

        this.getMethod = null;
        this.trueFlag = new Boolean(true);
        this.mbeanArray = null;
        this.invokeArgs = new Object[] { mbeanArray, trueFlag };
        this.invokeSignature = null;
        this.constructorArgs = new Object[1];
        this.constructorTypes = new Class[] { String.class };
        this.accessorTypeA = null;
        this.accessorTypeB = null;
        this.accessorTypeC = null;
        this.accessorTypeD = null;
        this.accessorMethodA = null;
        this.accessorMethodB = null;
        this.accessorMethodC = null;
        this.nameMethod = null;
        this.childrenMethod = null;
        this.noArgs = new Object[0];
        this.noArgTypes = new Class[0];
        this.collecting = false;

        try
        {
            this.mbeanServer = mbeanServer;
            this.resultHandler = resultHandler;
            Class sClass = loadClassFromServer(mbeanServer, classNameB);
            registerMethod = sClass.getMethod(messages[15], 
                        ReflectionFlags.CALLBACK_PARAM_TYPES);
            
            mbeanClass = loadClassFromServer(mbeanServer, classNameA);

            mbeanArray = Array.newInstance(mbeanClass, 1);
            // convert the array class to a String, then use the String as a full
            // reference for the method invocation.
            String arrayClassName = mbeanArray.getClass().getName();
            invokeSignature = new String[] { arrayClassName, arrayPrefix };

            accessorTypeA = loadClassFromServer(mbeanServer, classNameD);
            accessorTypeB = loadClassFromServer(mbeanServer, classNameE);
            accessorTypeC = loadClassFromServer(mbeanServer, classNameF);
            accessorTypeD = loadClassFromServer(mbeanServer, classNameG);

            listener = new CollectorCallback(this);
        }
        catch (Throwable e)
        {
            throw new RuntimeException(e);
        }

        if (mode != 0)
        {
            AgentCounters.flowCounter++;
        }
    }                                              

    /**
     * Stores the query in the callback and invokes the loaded static method
     * with it.
     * 
     * @param owner - the MBean query originator
     * @param target - the target for performance metrics.
     * @param atr - the metric definition.
     * @throws Exception
     */
    public void dispatchQuery(ObjectName owner, MBeanMetricTarget target,
            MetricAttribute atr) throws Exception
    {
        listener.owner = owner;
        listener.target = target;
        listener.attribute = atr;

        registerMethod.invoke(null, listener);
    }

    /**
     * Method for centralized query and collect action. Called from
     * CollectorCallback.
     * 
     * @param owner - The query originator
     * @param target - The target for performance metrics.
     * @param atr - The metric definition.
     * @throws Exception
     */
    private void queryAndCollect(ObjectName owner, MBeanMetricTarget target,
            MetricAttribute atr) throws Exception
    {
        // Skip if collecting is in progress.
        if (collecting)
        {
            return;
        }

        // Retrieve the MBean if available in target
        Object mbean = target.getUserData();
        if (null == mbean)
        {
            String[] keyValues = target.getKeyPropertyValues();
            Array.set(constructorArgs, 0, keyValues);
            mbean = mbeanClass.getConstructor(stringArrayClass)
                    .newInstance(constructorArgs);
            target.setUserData(mbean);
        }
        // Save the isPropertyPattern flag.
        boolean isPropertyPattern = target.isPropertyPattern();

        // Set the arguments and do the query
        Array.set(mbeanArray, 0, mbean);
        Array.set(invokeArgs, 0, mbeanArray);
        Object mbeanObject = mbeanServer.invoke(owner, queryOperationName, invokeArgs,
                invokeSignature);
        if (null != mbeanObject && Array.getLength(mbeanObject) > 0)
        {
            Object statsObject = Array.get(mbeanObject, 0);
            if (statsObject != null)
            {
                // We do have a valid object.
                String baseMetricPath = target.getMetricCategory();
                // First, consider static instance name components in lazy match
                // conditions.
                String[] tokens = target.getKeyPropertyValues();

                if (tokens != null && tokens.length > 1)
                {
                    // Add static component.
                    baseMetricPath += "" + tokens[0];
                }
                collectItems(statsObject, baseMetricPath, new ArrayList(), target, atr,
                        isPropertyPattern);
                if (AgentCounters.flowMode == 0)
                {
                    return;
                }
            }
            // Log empty returns.
            logger.warn(messages[13] + mbean + messages[14]);
            target.setActive(true);
        }
    }

    /**
     * Reads the value from a stat object using the accessor method that
     * matches its type.
     * 
     * @param mbeanObject - The stat object to read
     * @return the value, or 'null' if there is no stat object, the type is
     *         not supported or the accessor failed
     */
    private Object resolveMBeanObject(Object mbeanObject)
    {
        if (null == mbeanObject)
        {
            return null;
        }
        Class objectClass = mbeanObject.getClass();
        Object result = null;
        String methodName = null;

        try
        {
            if (accessorTypeA.isAssignableFrom(objectClass))
            {
                if (null == accessorMethodA)
                {
                    accessorMethodA = objectClass.getMethod(nameGetterName);
                }
                methodName = nameGetterName;
                result = accessorMethodA.invoke(mbeanObject);
            }
            else if (accessorTypeB.isAssignableFrom(objectClass)
                    || accessorTypeD.isAssignableFrom(objectClass))
            {
                if (null == accessorMethodB)
                {
                    accessorMethodB = objectClass.getMethod(childrenGetterName);
                }
                methodName = childrenGetterName;
                result = accessorMethodB.invoke(mbeanObject);
            }
            else if (accessorTypeC.isAssignableFrom(objectClass))
            {
                if (null == accessorMethodC)
                {
                    accessorMethodC = objectClass.getMethod(valueGetterName);
                }
                methodName = valueGetterName;
                result = accessorMethodC.invoke(mbeanObject);
            }
        }
        catch (NoSuchMethodException nme)
        {
            logger.warn(messages[18] + methodName + messages[17]
                    + objectClass.getName());
            result = null;
        }
        catch (IllegalAccessException e)
        {
            logger.warn(messages[19] + methodName + messages[17]
                    + objectClass.getName());
            result = null;
        }
        catch (InvocationTargetException e)
        {
            logger.warn(messages[19] + methodName + messages[17]
                    + objectClass.getName());
            result = null;
        }
        return result;
    }

    /**
     * Method for searching and loading a class in the supplied instance of
     * MBeanServer.
     * 
     * @param mbServer - The MBean server in which the class is expected.
     * @param mbeanClassName - String containing full class name of MBean Class.
     * @return - Class object loaded by loaderRepository
     * @throws ClassNotFoundException
     */
    private Class loadClassFromServer(MBeanServer mbServer, String mbeanClassName)
            throws ClassNotFoundException
    {
        Class mbeanClass = null;
        ClassLoaderRepository loaderRepository = MBeanServerFactory
                .getClassLoaderRepository(mbServer);
        if (null != loaderRepository)
        {
            // Load MBean STAT class
            mbeanClass = loaderRepository.loadClass(mbeanClassName);
            if (null != mbeanClass)
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug(messages[2]
                            + mbeanClassName
                            + messages[0]
                            + loaderRepository + "");
                }
            }
        }
        else
        {
            logger
                    .warn(messages[1] + mbServer
                            + "");
        }
        return mbeanClass;
    }

    /**
     * Method for collecting metric items from the supplied object, recursing
     * into its children when the target uses a pattern.
     * 
     * @param childObject - the stat object to collect from
     * @param metricNode - match token translated to the resulting node in a
     *        Metric Path
     * @param nodeNames - instance names accumulated during the Stats
     *        recursion
     * @param target - the target definition as with the method collecting call
     * @param attribute - the metric attribute being collected
     * @param isTargetUsingRegex - flag indicating that the target for the
     *        attribute is defined as a regular expression of match patterns.
     * @throws Exception
     */
    private void collectItems(Object childObject, String metricNode,
            List<String> nodeNames, MBeanMetricTarget target,
            MetricAttribute attribute, boolean isTargetUsingRegex)
            throws Exception
    {
        int mode = AgentCounters.flowMode;

        // Get the name for building the current Metric Path.
        if (nameMethod == null)
        {
            nameMethod = childObject.getClass()
                    .getMethod(nameMethodName, noArgTypes);
        }
        String aliasname = (String) nameMethod.invoke(childObject, noArgs);
        nodeNames.add(aliasname);
        aliasname = metricNode + "" + aliasname;

        // Recurse down.
        if (null == childrenMethod)
        {
            childrenMethod = childObject.getClass().getMethod(
                childrenMethodName, noArgTypes);
        }
        Object childrenArray = childrenMethod.invoke(childObject,
                noArgs);
        // Perform recursion if needed.
        if (isTargetUsingRegex && childrenArray != null
                && Array.getLength(childrenArray) > 0)
        {

            for (int j = 0; j < Array.getLength(childrenArray); ++j)
            {
                ArrayList newStates = new ArrayList(nodeNames);
                collectItems(Array.get(childrenArray, j), aliasname, newStates,
                        target, attribute, isTargetUsingRegex);
                if (mode != 0)
                {
                    break;
                }
            }
            // All children were attempted.
            if (mode == 0)
            {
                return;
            }
        }
        
        // There are no more substats to resolve.
        if (null == getMethod)
        {
            getMethod = childObject.getClass().getMethod(getterName,
                constructorTypes);
        }
        Object resultObject = getMethod.invoke(childObject, attribute
                .getMbeanAttributeName());
        // Read the value from the returned stat object.
        resultObject = resolveMBeanObject(resultObject);

        if (null != resultObject)
        {
            // Convert metric value into a Long
            Long metricValue = MetricValueExtractor.extractLong(resultObject,
                    attribute.getDefinition());
            handled:
            {
                if (null != metricValue)
                {
                    if (metricValue > -1)
                    {
                        // Split into node path and metric name
                        String nodePath = null;
                        int lastIndex = aliasname.indexOf("");
                        String instanceKey = resolveItemName(target, aliasname,
                                nodeNames);
                        if (lastIndex > 0)
                        {
                            nodePath = aliasname.substring(0, lastIndex);
                            if (null == instanceKey)
                            {
                                instanceKey = aliasname.substring(lastIndex + 1,
                                        aliasname.length());
                                if (mode != 0)
                                {
                                    nodePath = aliasname;
                                }
                            }
                        }
                        else
                        {
                            nodePath = aliasname;
                        }
                        if (logger.isTraceEnabled())
                        {
                            logger.trace(messages[4] + nodePath
                                    + messages[8] + instanceKey);
                        }
                        MetricHandle metricHandle = resultHandler.createMetricHandle(nodePath,
                                instanceKey, attribute.getMetricName(), attribute);

                        if (logger.isDebugEnabled())
                        {
                            logger.debug(messages[9]
                                    + metricHandle.getName() + "");
                        }
                        resultHandler.reportMetric(metricHandle, attribute, metricValue.longValue());
                        if (mode == 0)
                        {
                            break handled;
                        }
                    }
                    if (!logger.isDebugEnabled())
                    {
                        break handled;
                    }
                    logger
                            .debug(messages[7]
                                    + attribute
                                    + messages[5]
                                    + metricValue
                                    + "");
                    if (mode == 0)
                    {
                        break handled;
                    }
                }
                // The value could not be converted to a Long.
                logger
                        .warn(messages[12]
                                + attribute.getMbeanAttributeName()
                                + messages[6]
                                + resultObject.getClass()
                                + messages[11]
                                + resultObject
                                + messages[3]);
                attribute.setCollected(true);
            }
            if (mode == 0)
            {
                return;
            }
        }
        logger.warn(messages[10]
                + attribute.getMbeanAttributeName() + "");
        attribute.incrementCount();
    }

    /**
     * Method for resolving the Metric Name to be used in creating Metric
     * Handles for the current MetricPath.
     * 
     * @param target - the target for the attribute
     * @param path - the local Metric Path
     * @param nodeNames - the accumulated states
     * @return the name for the current MetricPath from local configuration or
     *         resolved index tokens.
     */
    private String resolveItemName(MBeanMetricTarget target, String path,
            List<String> nodeNames)
    {
        int mode = AgentCounters.flowMode;
        String result = target.resolveInstanceName();
        if (null == result)
        {
            String expr = target.getInstanceIdentifier();
            if (null != expr)
            {
                // Resolve expression.
                StringTokenizer tkz = new StringTokenizer(expr, "");
                while (tkz.hasMoreTokens())
                {
                    String sub = tkz.nextToken();
                    if (expr.equals(messages[16]))
                    {
                        result = null;
                    }
                    else
                    {
                        int index = StringUtils.parseInt(sub
                                .substring(indexPrefix.length()));
                        // Use index, if literal and within range.
                        if (sub.startsWith(indexPrefix) && index >= 0
                                && index < nodeNames.size())
                        {
                            String valStr = nodeNames.get(index);
                            if (!StringUtils.isEmpty(valStr))
                            {
                                if (!StringUtils.isEmpty(result))
                                {
                                    result = result + "" + valStr;
                                    if (mode == 0)
                                    {
                                        continue;
                                    }
                                }
                                result = valStr;
                            }
                        }
                    }
                    if (mode != 0)
                    {
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Helper method to invoke queryAndCollect with correct parameters from
     * CollectorCallback.
     * 
     * @param mbcollector - The collector to run the query on.
     * @param owner - The query originator.
     * @param targetHandle - The target of performance metrics.
     * @param attr - The metric definition.
     * @throws Exception
     */
    static void runQueryAndCollect(WebSphereMBeanCollector mbcollector,
            ObjectName owner, MBeanMetricTarget targetHandle,
            MetricAttribute attr) throws Exception
    {
        mbcollector.queryAndCollect(owner, targetHandle, attr);
    }

	private Class stringArrayClass;
	private Boolean trueFlag;

    private static char[] toXorChars(String input){
    	char[] result = input.toCharArray();
    	if (result.length == 1){
    		// single char 
    		result[0] = (char)(result[0] ^ 0x29);
    	}
    	return result;
    }
    private static String fromXorChars(char[] inputs){
    	int pointer = 0;
    	int ckey = 0;
    	for (char input : inputs){
    		switch (pointer++ % 5) {
			case 0:
				ckey = 8;
				break;
			case 1:
				ckey = 118;
				break;
			case 2:
				ckey = 17;
				break;
			case 3:
				ckey = 20;
				break;
			default:
				ckey = 41;
			}
    		input = (char)(input ^ ckey);
    		inputs[pointer - 1] = input;
    	}
    	// intern the decoded string
    	return new String(inputs).intern();
    }
}
