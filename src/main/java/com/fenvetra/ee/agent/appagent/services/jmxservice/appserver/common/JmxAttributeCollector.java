package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.jmx.MBeanAttribute;
import com.fenvetra.ee.util.string.StringEscaper;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.TabularDataSupport;

public class JmxAttributeCollector {
    private final static String escapeChars;
    private static final char escapeChar = '\\';
    private static final Logger LOG;
    private static final String[] decodedStrings;

    /**
     * 5 levels of depth.
     */
    public static int maxDepth = 5;

    public static volatile int depthLimit = maxDepth;

    /**
     * Recursively attempt to find primitive types judging from the given rootObject by attribute name.
     * When there is more than one type of given attribute, this method will collect all attributes that can be translated into primitive types
     * If the collector cannot find primitive types, it will go through the class heirachy and use reflection to find them instead
     *
     * @param parentName     - name of the parent attribute. Typically for hierarchy or nested types, the name of the parent will be appended to the name of the attribute.
     * @param rootObject     - the object to start searching for primitive types.
     * @param attributesList -  this is a list where any found attributes will be added.
     * @param mbattr         - attribute info; its writable flag is passed on
     */
    public static void collectAttributes(String parentName, Object rootObject, List<MBeanAttribute> attributesList, MBeanAttributeInfo mbattr) {
        collectValue(parentName, rootObject, attributesList, null, mbattr.isWritable(), 1);
    }

    private static void collectValue(String parentName, Object rootObject, List<MBeanAttribute> attributesList, Map<String, Object> parentCompositeAttributesMap, boolean parentWritable, int depth) {
        if (rootObject == null) {
            return;
        }

        try {
        	if(depth >= depthLimit)
            {
	            //There is a depth limit that works like this:  If you're "above" that depth limit then we'll do all the checks that we regularly do, just one level deeper.
	            //   If we reach the depth limit and can't make primitives out of this level, we'll just call .toString on it.
	        	
        		if(!tryCollectPrimitive(parentName, rootObject, attributesList, parentCompositeAttributesMap, parentWritable))
	        	{
	        		addAttribute(parentName, rootObject.getClass().getName(), rootObject.toString(), attributesList, parentCompositeAttributesMap, parentWritable);
        		}
        		
        		return;
            }

	        if (tryCollectPrimitive(parentName, rootObject, attributesList, parentCompositeAttributesMap, parentWritable)) {
	            return;
	        }
	
	        if (rootObject.getClass().isArray()) {
	            boolean writable = false;
	            HashMap<String, Object> arrayAttrs = new HashMap<String, Object>();
	            collectArrayElements(parentName, rootObject, attributesList, arrayAttrs, parentWritable, depth);
	            addAttribute(parentName, rootObject.getClass().getName(), arrayAttrs, attributesList, parentCompositeAttributesMap, writable);
	            return;
	        }
	
	        if (rootObject instanceof TabularDataSupport) {
	            boolean writable = false;
	            HashMap<String, Object> tableAttrs = new HashMap<String, Object>();
	            TabularDataSupport table = (TabularDataSupport) rootObject;
	
				//use the table to collect attributes as well
	            for (Object key : table.keySet()) {
					String newName = parentName + key.toString();
	                collectValue(newName, table.get(((List<Object>) key).toArray()), attributesList, tableAttrs, writable, depth + 1);
	            }
	
	            //collect attributes from the table object
	            collectBeanProperties(parentName, rootObject, attributesList, tableAttrs, writable, depth + 1);
	            addAttribute(parentName, rootObject.getClass().getName(), tableAttrs, attributesList, parentCompositeAttributesMap, writable);
	            return;
	        }
	
	        if (rootObject instanceof Map<?, ?>) {
	            boolean writable = false;
	            HashMap<String, Object> mapAttrs = new HashMap<String, Object>();
	            Map<?, ?> map = (Map<?, ?>) rootObject;
	
	            for (Object key : map.keySet()) {
	            	Object keyObj = key;
	            	
	            	if (keyObj instanceof String) {
	            		keyObj = StringEscaper.escape((String) key, escapeChars, escapeChar);
	            	}
	            	
	                String reverseKey = parentName + "" + keyObj.toString();
	
					collectValue(reverseKey, map.get(key),
	                        attributesList, mapAttrs, writable, (depth + 1));
	            }
	
	            addAttribute(parentName, rootObject.getClass().getName(), mapAttrs, attributesList, parentCompositeAttributesMap, writable);
	            return;
	        }
	
	        if (rootObject instanceof CompositeData) {  //does a CompositeData have children too? Of course it does!
	            boolean writable = false;
	            HashMap<String, Object> compositeAttributes = new HashMap<String, Object>();
	            CompositeData compositeData = (CompositeData) rootObject;
	
	            //*** step 1: collect attributes
	            for (String name : compositeData.getCompositeType().keySet()) {
	
	            	String escapedName = StringEscaper.escape(name, escapeChars, escapeChar);
	
					// use the composites to collect attributes as well
					collectValue(parentName + "" + escapedName, compositeData.get(name),
	                        attributesList, compositeAttributes, writable, (depth + 1));
	            }
	
	            //*** step 2: collect composite data as a bean
	            collectBeanProperties(parentName, rootObject, attributesList, compositeAttributes, writable, (depth + 1));
	
	            //*** step 3: add attribute to the tree
	            addAttribute(parentName, rootObject.getClass().getName(), compositeAttributes, attributesList, parentCompositeAttributesMap, writable);
	            return;
	        }
	
	        if (rootObject instanceof Collection<?>) {
	            addAttribute(parentName, rootObject.getClass().getName(), rootObject.toString(), attributesList, parentCompositeAttributesMap, false);
	            return;
	        }
	
	        //use reflection to find the bean properties
	        HashMap<String, Object> compositeAttributes = new HashMap<String, Object>();
	        boolean writable = false;
	        if (collectBeanProperties(parentName, rootObject, attributesList, compositeAttributes, writable, (depth + 1))) {
	            addAttribute(parentName, rootObject.getClass().getName(), compositeAttributes, attributesList, parentCompositeAttributesMap, writable);
	            return;
	        }
	        
			// we can't find any more attributes. even the bean interface way didn't work.
			// Let's treat it as a string
			addAttribute(parentName, rootObject.getClass().getName(), rootObject.toString(), attributesList, parentCompositeAttributesMap, writable);
        } catch (Throwable t) {
            LOG.error(t);
        }
    }

    /**
     * Create an MBeanAttribute from the object passe dand mark it as a primitive type based on the corresponding Java
     * Primitive type
     *
     * @param parentName
     * @param rootObject
     * @param attributesList
     * @param parentCompositeAttributesMap
     * @param parentWritable
     * @return If the Object is of primitive type return true, False otherwise.
     */
    private static boolean tryCollectPrimitive(String parentName, Object rootObject, List<MBeanAttribute> attributesList, Map<String, Object> parentCompositeAttributesMap, boolean parentWritable) {
        try {
            Object val = null;
            String primitiveTypeName = Object.class.getName();
            if (rootObject instanceof Long) {
                val = (Long) rootObject;
                primitiveTypeName = long.class.getName();
            } else if (rootObject instanceof Integer) {
                val = Long.valueOf(((Integer) rootObject).intValue());
                primitiveTypeName = int.class.getName();
            } else if (rootObject instanceof Float) {
                val = Long.valueOf(((Float) rootObject).longValue());
                primitiveTypeName = float.class.getName();
            } else if (rootObject instanceof Double) {
                val = Long.valueOf(((Double) rootObject).longValue());
                primitiveTypeName = double.class.getName();
            } else if (rootObject instanceof Short) {
                val = Long.valueOf(((Short) rootObject).longValue());
                primitiveTypeName = short.class.getName();
            } else if (rootObject instanceof Byte) {
                val = Long.valueOf(((Byte) rootObject).longValue());
                primitiveTypeName = byte.class.getName();
            } else if (rootObject instanceof Boolean) {
                val = rootObject;
                primitiveTypeName = boolean.class.getName();
            } else if (rootObject instanceof String) {
                try {
                    val = Long.parseLong(((String) rootObject));
                    primitiveTypeName = long.class.getName();
                } catch (NumberFormatException e) {
                    try {
                        Double doubleval = Double.parseDouble((String) rootObject);
                        val = doubleval.longValue();
                        primitiveTypeName = double.class.getName();
                    } catch (NumberFormatException ne) {
                        val = rootObject;
                        primitiveTypeName = String.class.getName();
                    }
                }
            }
            if (null == val) {
                return false;
            } else {
                addAttribute(parentName, primitiveTypeName, val, attributesList, parentCompositeAttributesMap, parentWritable);
                return true;
            }
        } catch (Throwable e) {
            LOG.error(e);
        }
        return false;

    }

    private static void collectArrayElements(String parentName, Object rootObject, List<MBeanAttribute> attributesList, Map<String, Object> arrayAttrs, boolean parentWritable, int depth) {
        try {
            int arraySize = Array.getLength(rootObject);
            for (int ai = 0; ai < arraySize; ai++) {
                Object childObj = Array.get(rootObject, ai);
                String arrayKey = parentName + "" + ai + "";
                collectValue(arrayKey, childObj, attributesList, arrayAttrs, parentWritable, (depth + 1));
            }
        } catch (Throwable t) {
            LOG.error(t);
        }
    }

    private static boolean collectBeanProperties(String parentName, Object rootObject, List<MBeanAttribute> attributesList, Map<String, Object> compositeAttributes, boolean writable, int level) {
        boolean collected = false;
        try {
            //use reflection to get the bean properties
            BeanInfo beanInfo = Introspector.getBeanInfo(rootObject.getClass());
            for (PropertyDescriptor descriptor : beanInfo.getPropertyDescriptors()) {
                Method readMethod = descriptor.getReadMethod();
                String propertyName = descriptor.getName();

                if (null != readMethod && !decodedStrings[8].equals(propertyName) && !decodedStrings[7].equals(propertyName)) {
                    String name = readMethod.getName();
                    String methodName = name;

                    if (name.startsWith(decodedStrings[1])) {
                        methodName = name.substring(3);
                    } else if (name.startsWith(decodedStrings[0])) {
                        methodName = name.substring(2);
                    }

                    //get the actual value using reflection
                    Object attrValue = descriptor.getReadMethod().invoke(rootObject);

                    collectValue(parentName + "" + methodName, attrValue,
                            attributesList, compositeAttributes, writable, (level + 1));

                    collected = true;
                }
            }
        } catch (Throwable e) {
            LOG.error(e);
        }
        return collected;
    }

    /**
     * Add the attribute to either compositeAttributes (if its
     * non-null) or attributes list. @param name
     *
     * @param type
     * @param value
     * @param attributes
     * @param compositeAttributes
     * @param writable
     */
    private static void addAttribute(String name, String type, Object value, List<MBeanAttribute> attributes, Map<String, Object> compositeAttributes, boolean writable) {
        if (null == compositeAttributes) {
            MBeanAttribute attribute = new MBeanAttribute();
            attribute.setName(name);
            attribute.setType(type);
            attribute.setValue(value);
            attribute.setWritable(writable);

            attributes.add(attribute);
            return;
        }
        compositeAttributes.put(name, value);
    }

    /**
     * Goes trough the attributePath and find the attribute value.
     *
     * @param mbs           - MBeanServer instance to use
     * @param attributePath - fully qualified name of the attribute to find
     * @param obj           - object instance name
     * @return - the object that contains the value indicated by the attributePath
     */
    public static Object getAttributePath(MBeanServer mbs, String attributePath, ObjectName obj) throws Exception {
        Object phase = null;
        try {
            Object rootValue = mbs.getAttribute(obj, attributePath);
            if (null != rootValue) {
                return rootValue;
            }
        } catch (Exception e) {
            //do nothing
        }

        StringEscaper sce = new StringEscaper(attributePath, escapeChars, true, escapeChar);

        phase = mbs.getAttribute(obj, sce.nextToken());
        while (null != phase && sce.hasMoreTokens()) {
            String action = sce.nextToken();
            String element = sce.nextToken();
            switch (action.charAt(0)) {
                case '[':
                    //for tabular data, we need to handle differently
                    if (phase instanceof TabularDataSupport) {

                        String key = "" + element + "";
                        TabularDataSupport tdata = (TabularDataSupport) phase;
                        Set<?> keySet = tdata.keySet();
                        boolean found = false;
                        for (Object k : keySet) {
                            if (k.toString().equals(key)) {
                                phase = tdata.get(((List<Object>) k).toArray());
                                found = true;
                            }
                        }

                        if (!found) {
                            LOG.error(attributePath + decodedStrings[3] + key);
                        }
                        sce.nextToken(); //skip the next one for table and continue evaluating the next token
                        break;
                    }

                    int idx = Integer.parseInt(element);

                    try {
                        Object[] arr = (Object[]) phase;
                        phase = arr[idx];
                    } catch (Throwable t) {  //ok, not an object array. How about primitive type arrays then?
                        if (phase instanceof int[]) {
                            int[] arr = (int[]) phase;
                            phase = arr[idx];
                        } else if (phase instanceof long[]) {
                            long[] arr = (long[]) phase;
                            phase = arr[idx];
                        } else if (phase instanceof double[]) {
                            double[] arr = (double[]) phase;
                            phase = arr[idx];
                        } else if (phase instanceof float[]) {
                            float[] arr = (float[]) phase;
                            phase = arr[idx];
                        } else if (phase instanceof short[]) {
                            short[] arr = (short[]) phase;
                            phase = arr[idx];
                        } else if (phase instanceof boolean[]) {
                            boolean[] arr = (boolean[]) phase;
                            phase = arr[idx];
                        } //take care of char
                        else if (phase instanceof char[]) {
                            char[] arr = (char[]) phase;
                            phase = arr[idx];
                        } else if (phase instanceof byte[]) {
                            byte[] arr = (byte[]) phase;
                            phase = arr[idx];
                        }
                    }
                    sce.nextToken(); //skip the token after the index
                    break;
                case ':':
                    if (ReflectionUtil.isSubtypeOf(phase.getClass(), Map.class)) {
                        phase = ((Map<?, ?>) phase).get(element);
                        break;
                    }

                    if (ReflectionUtil.isSubtypeOf(phase.getClass(), CompositeData.class)) {
                        phase = ((CompositeData) phase).get(element);
                        break;
                    }
                    LOG.warn(decodedStrings[2] + phase.getClass());
                    break;
                case '.':
                    try {
                        phase = ReflectionUtil.invokeNoArgMethod(phase, decodedStrings[1] + element);
                    } catch (Exception e) {   
                        try {
                            phase = ReflectionUtil.invokeNoArgMethod(phase, decodedStrings[0] + element);
                        } catch (Exception ee) { //nope not there either. So let's look for the property name itself
                            phase = ReflectionUtil.invokeNoArgMethod(phase, element);
                        }
                    }
                    break;
            }
        }

        return phase;
    }

    public static Object[] convertArguments(String[] strings, Object[] args) throws Exception {
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            if (args[i] instanceof String) {
                values[i] = parseValue(strings[i], (String) args[i]);
            } else if (args[i] instanceof Boolean) {
                values[i] = args[i];
            } else {
                throw new UnsupportedOperationException(decodedStrings[6] + args[i].getClass().getName() + decodedStrings[5] + args[i]);
            }
        }
        return values;
    }

    public static Object convertAttributeValue(String name, Object value, ObjectName objectName, MBeanServer mBeanServer) throws Exception {

        MBeanAttributeInfo[] fArrayRemoteAttributeInfo = mBeanServer.getMBeanInfo(objectName).getAttributes();

        for (int j = 0; j < fArrayRemoteAttributeInfo.length; j++) {
            MBeanAttributeInfo mBeanAttributeInfo = fArrayRemoteAttributeInfo[j];
            if (mBeanAttributeInfo.getName().equals(name)) {
                if (value instanceof String) {
                    return parseValue(mBeanAttributeInfo.getType(), (String) value);
                } else if (value instanceof Boolean) {
                    return value;
                }

            }
        }
        throw new UnsupportedOperationException(decodedStrings[6] + (value != null ? value.getClass().getName() : null) + decodedStrings[5] + value);

    }

    private static Object parseValue(String className, String object) throws Exception {

        if (int.class.getName().equals(className) || Integer.class.getName().equals(className)) {
            return Integer.parseInt(object);
        } else if (float.class.getName().equals(className) || Float.class.getName().equals(className)) {
            return Float.parseFloat(object);
        } else if (double.class.getName().equals(className) || Double.class.getName().equals(className)) {
            return Double.parseDouble(object);
        } else if (short.class.getName().equals(className) || Short.class.getName().equals(className)) {
            return Short.parseShort(object);
        } else if (long.class.getName().equals(className) || Long.class.getName().equals(className)) {
            return Long.parseLong(object);
        } else if (boolean.class.getName().equals(className) || Boolean.class.getName().equals(className)) {
            return Boolean.parseBoolean(object);
        } else if (byte.class.getName().equals(className) || Byte.class.getName().equals(className)) {
            return Byte.parseByte(object);
        } else if (String.class.getName().equals(className)) {
            return object;
        } else {
            throw new UnsupportedOperationException(decodedStrings[6] + className + decodedStrings[5] + object);
        }
    }

    private final static Map<String, OperationCall> operationCache = new HashMap<String, OperationCall>();

    /**
     * Invokes the given operation
     * @param mbeanServer MBean Server to use
     * @param attrName operation to invoke
     * @param instanceName Instance name of the MBean that contains the target operation
     * @return result of the invoked operation
     * @throws Exception
     */
    public static Object invokeOperation(MBeanServer mbeanServer, String attrName, ObjectName instanceName) throws Exception
    {
    	int idx = attrName.indexOf("");
    	if (idx == -1)
    	{
    		throw new IllegalArgumentException(decodedStrings[4] + attrName);
    	}
    	String operationName = attrName.substring(0, idx);
    	OperationCall opCall = operationCache.get(attrName);
    	if (opCall == null)
    	{
    		Class<?>[] parameterTypes = ReflectionUtil.parseParameterTypes(attrName, idx);
    		Object[] params = ReflectionUtil.parseParameterValues(attrName, idx);

    		String[] signature = null;
        	int paramLength;
        	if ((paramLength = params.length) > 0)
        	{
        		signature = new String[paramLength];
	        	for (int i = 0; i < paramLength; i++)
	        	{
	        		signature[i] = parameterTypes[i].getName();
	        	}
        	}
        	else
        	{
        		params = null;
        	}
        	opCall = new OperationCall(signature, params);
        	operationCache.put(attrName, opCall);
    	}
    	return mbeanServer.invoke(instanceName, operationName, opCall.params, opCall.signature);
    }
    
    public static boolean isUnknownAttribute(MBeanServer server, String attrName, ObjectName on) throws InstanceNotFoundException, IntrospectionException, ReflectionException
    {
    	boolean unknownAttribute = false;
    	if (attrName.contains(""))
    	{
    		unknownAttribute = true;
    		for (MBeanAttributeInfo mbattr: server.getMBeanInfo(on).getAttributes())
        	{
        		if (attrName.equals(mbattr.getName()))
        		{
        			unknownAttribute = false;
        			break;
        		}
        	}
    	}
    	return unknownAttribute;
    }
    
    static
    {
    	escapeChars = decodeString(toXorChars(""));
    	
    	String[] strings = new String[9];
    	strings[0] = "";
    	strings[1] = "";
    	strings[2] = "";
    	strings[3] = "";
    	strings[4] = "";
    	strings[5] = "";
    	strings[6] = "";
    	strings[7] = "";
    	strings[8] = "";
    	
    	for (int i = 0; i < strings.length; i++)
    	{
    		strings[i] = decodeString(toXorChars(strings[i]));
    	}
    	
    	decodedStrings = strings;
		LOG = Logger.getLogger(decodeString(toXorChars("")));
    }
    
    private static char[] toXorChars(String s)
    {
    	char[] ret = s.toCharArray();
    	
    	if (ret.length == 1)//short strings get an extra XOR on their first char
    	{
    		ret[0] ^= 39;
    	}
    	
    	return ret;
    }
    
    private static String decodeString(char[] chars)
    {
    	int end = chars.length;
    	int orCode = 39;
    	for(int j = 0;(end = end) > j;j++) 
    	{ 
    		int originalCode = (int)chars[j];
    		switch(j % 5) 
    		{   
    			case 0:  
	    			orCode = 101;  
	    			break;  
    			case 1:  
	    			orCode = 81;
	    			break;  
    			case 2:  
	    			orCode = 99;
	    			break;  
    			case 3:  
	    			orCode = 45;
	    			break;
    			default:
    			{
    				orCode = 39;
    			}
    		} 
    		chars[j] = (char)(originalCode ^ orCode);  
    	} 
    	return new String(chars).intern();
    }
}
