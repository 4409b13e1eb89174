package com.fenvetra.ee.util;

import com.fenvetra.ee.agent.appagent.services.bciengine.templates.IAxisOperation;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.util.org.apache.log4j.Logger;

import javax.xml.namespace.QName;

public class AxisOperationNameConverter extends BaseConverter<IAxisOperation> {
    private static Logger logger = Logger.getLogger(decodeString(toCharArray("")));
    public static final String defaultValue = decodeString(toCharArray(""));

    private static AxisOperationNameConverter instance = null;

    private static final String[] strings = new String[] { decodeString(toCharArray("")), decodeString(toCharArray("")) };

    public static AxisOperationNameConverter getInstance()
    {
    	if (instance == null) {
    		createInstance();
    	}
    	return instance;
    }

    private static synchronized AxisOperationNameConverter createInstance() {
    	if (instance == null) {
    		instance = new AxisOperationNameConverter();
    	}
    	return instance;
    }

    private AxisOperationNameConverter()
    {
    	super(IAxisOperation.class);
    }

	@Override
    public Object convert(Object value)
    {
    	try {
    		if(isTargetInstance(value)) {
    			QName operationName = ((IAxisOperation)value).getName();
    			if( logger.isDebugEnabled() ) {
    				logger.debug(String.format(strings[0], value, operationName));
    			}
    			return operationName;
    		}
    		return invokeByName(value, defaultValue);
    	} catch (ReflectionException2 ex) {
    		if( !ex.isSilent() ) {
    			logger.warn(strings[1] + ex.getMessage(), ex);
    		}
    	}
    	return "";
    }
    private static char[] toCharArray(String string)
    {
      char[] result = string.toCharArray();
      if (result.length == 1) {
        result[0] = (char)(result[0] ^ 0x34);
      }
      return result;
    }

    private static String decodeString(char[] array) {
      int n = array.length;char[] arrc = array;

      for (int b = 0; (n = n) > b; b++) { char[] arrc2 = arrc;int n2 = b;
        arrc2[n2] = (char)(arrc2[n2] ^ "F\u001d:\u00034".charAt(b % 5));
      }

      return new String(arrc).intern();
    }
}
