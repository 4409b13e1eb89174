package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.update;

import com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.JmxDelegate;
import com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.JmxMessageFormatter;
import com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.ServletEUMInterceptor;
import com.fenvetra.util.org.apache.log4j.Logger;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Reads and updates MBean attributes and invokes MBean operations, either
 * directly on the server or through a {@link JmxDelegate}.
 * <p>
 * Failures are not thrown to the caller: they are recorded in the returned
 * {@link OperationResult} and logged.
 */
public class JmxAttributeUpdater implements ServletEUMInterceptor {
	
	private static final Logger logger;
	
	private static final String[] messages;
	
	static {
		messages = new String[] {decrypt(decryptChars("")), decrypt(decryptChars("")),
			decrypt(decryptChars("")), decrypt(decryptChars("")), decrypt(decryptChars("")),
			decrypt(decryptChars("")), decrypt(decryptChars("")), decrypt(decryptChars(""))};
		logger = Logger.getLogger(decrypt(decryptChars("")));
	}
	
	private JmxDelegate delegate;
	
	public JmxAttributeUpdater() {
		super();
	}
	
	public JmxAttributeUpdater(JmxDelegate delegate) {
		this.delegate = delegate;
	}
	
	private BoxedPrimitiveType resolveType(Object theInput, OperationResult theResult, ObjectName theTarget, String theAttribute,
		String theOp) {
		BoxedPrimitiveType attrType;
		String errmsg;
		attrType = BoxedPrimitiveType.lookup(theInput.getClass().getCanonicalName());
		if (null == attrType) {
			theResult.setSuccess(false);
			theResult.setMessage(errmsg = String.format(messages[1], theOp));
			logAttributeError(errmsg, theTarget, theAttribute);
		}
		return attrType;
	}
	
	/**
	 * Gets the value of the attribute, adds to it within the bound, and
	 * updates the attribute.
	 *
	 * @param server
	 *            Target server for the attribute
	 * @param target
	 *            Target MBean for the attribute
	 * @param attribute
	 *            Attribute on MBean
	 * @param stepValue
	 *            Value to incremenet by.
	 * @param maxValue
	 *            Maximum acceptable value for the attribute
	 * @return Result of the operation
	 */
	public OperationResult add(MBeanServer server, ObjectName target, String attribute, Object stepValue, Object maxValue) {
		OperationResult result = new OperationResult();
		String errmsg;
		Object attrObj;
		Number value;
		BoxedPrimitiveType attrType;
		result.setLabel(JmxMessageFormatter.formatAttribute(target, attribute));
		try {
			attrObj = getAttribute(server, target, attribute);
			attrType = resolveType(attrObj, result, target, attribute, messages[6]);
			if (null == attrType) {
				return result;
			}
			switch (attrType) {
			case INTEGER :
				value = IntegerUpdates.add((Integer)attrObj, (Integer)stepValue, (Integer)maxValue, result);
				break;
			case SHORT :
				value = OperationCall.add((Short)attrObj, (Short)stepValue, (Short)maxValue, result);
				break;
			case LONG :
				value = ReflectionAccess.add((Long)attrObj, (Long)stepValue, (Long)maxValue, result);
				break;
			default :
				result.setSuccess(false);
				result.setMessage(errmsg = String.format(messages[3], messages[6], attrType));
				logAttributeError(errmsg, target, attribute);
				return result;
			}
			// did updation succeed
			if (null == value) {
				logAttributeError(result.getMessage(), target, attribute);
				return result;
			}
			// perform an update
			applyAttribute(server, target, new Attribute(attribute, value));
			result.setSuccess(true);
		} catch (Throwable e) {
			result.setSuccess(false);
			result.setError(e);
			result.setMessage(errmsg = String.format(messages[5], messages[6]));
			logAttributeError(errmsg, target, attribute);
		}
		return result;
	}
	
	/**
	 * Gets the value of the attribute, subtracts from it within the bound, and
	 * updates the attribute.
	 *
	 * @param server
	 *            Target server for the attribute
	 * @param target
	 *            Target MBean for the attribute
	 * @param attribute
	 *            Attribute on MBean
	 * @param deltaValue
	 *            Value to decrement by.
	 * @param minValue
	 *            Minimum acceptable value for the attribute
	 * @return Result of the operation
	 */
	public OperationResult subtract(MBeanServer server, ObjectName target, String attribute, Object deltaValue, Object minValue) {
		OperationResult result = new OperationResult();
		String errmsg;
		Object attrObj;
		Number value;
		BoxedPrimitiveType attrType;
		result.setLabel(JmxMessageFormatter.formatAttribute(target, attribute));
		try {
			attrObj = getAttribute(server, target, attribute);
			attrType = resolveType(attrObj, result, target, attribute, messages[4]);
			if (null == attrType) {
				return result;
			}
			switch (attrType) {
			case INTEGER :
				value = IntegerUpdates.subtract((Integer)attrObj, (Integer)deltaValue, (Integer)minValue, result);
				break;
			case SHORT :
				value = OperationCall.subtract((Short)attrObj, (Short)deltaValue, (Short)minValue, result);
				break;
			case LONG :
				value = ReflectionAccess.subtract((Long)attrObj, (Long)deltaValue, (Long)minValue, result);
				break;
			default :
				result.setSuccess(false);
				result.setMessage(errmsg = String.format(messages[3], messages[4], attrType));
				logAttributeError(errmsg, target, attribute);
				return result;
			}
			if (null == value) {
				logAttributeError(result.getMessage(), target, attribute);
				return result;
			}
			// perform an update
			applyAttribute(server, target, new Attribute(attribute, value));
			result.setSuccess(true);
		} catch (Throwable e) {
			result.setSuccess(false);
			result.setError(e);
			result.setMessage(errmsg = String.format(messages[5], messages[4]));
			logAttributeError(errmsg, target, attribute);
		}
		return result;
	}
	
	/**
	 * Sets the value of the attribute to <code>newValue</code>.
	 * @param server
	 *			Target server for the attribute
	 * @param target
	 *			Target MBean for the attribute
	 * @param attribute
	 *			Attribute on MBean
	 * @param newValue
	 *			New value for the attribute
	 * @return Result of the operation
	 */
	public OperationResult setAttribute(MBeanServer server, ObjectName target, String attribute, Object newValue) {
		OperationResult result = new OperationResult();
		result.setLabel(JmxMessageFormatter.formatAttribute(target, attribute));
		String errmsg;
		try {
			applyAttribute(server, target, new Attribute(attribute, newValue));
			result.setSuccess(true);
		} catch (Throwable e) {
			result.setSuccess(false);
			result.setMessage(errmsg = messages[7]);
			logAttributeError(errmsg, target, attribute);
		}
		return result;
	}
	
	/**
	 * Invoke an operation
	 * @param server
	 *			Target server for the attribute
	 * @param target
	 *			Target MBean for the attribute
	 * @param operation
	 *			Operation to invoke
	 * @param params
	 *			Parameters passed in
	 * @param signature
	 *			Method signatures
	 * @return Result of the operation
	 */
	public OperationResult invoke(MBeanServer server, ObjectName target,
								  String operation, Object[] params, String[] signature) {
		OperationResult result = new OperationResult();
		result.setLabel(JmxMessageFormatter.formatOperation(target, operation));
		try {
			Object res = invokeOperation(server, target, operation, params, signature);
			result.setSuccess(true);
			result.setResult(String.valueOf(res));
		} catch (Throwable e) {
			result.setSuccess(false);
			result.setError(e);
			result.setMessage(messages[2]);
			logOperationError(messages[2], target, operation);
		}
		return result;
	}
	
	private Object getAttribute(MBeanServer theServer, ObjectName theInstance,
								String theAttribName) throws Throwable {
		if (null == this.delegate) {
			return theServer.getAttribute(theInstance, theAttribName);
		} else {
			return this.delegate.perform(new AttributeGetAction(this, theServer,
					theInstance, theAttribName));
		}
	}
	
	private void applyAttribute(MBeanServer theServer, ObjectName theInstance,
								Attribute theAttribute) throws Throwable {
		if (null == this.delegate) {
			theServer.setAttribute(theInstance, theAttribute);
		} else {
			this.delegate.perform(new AttributeSetAction(this, theServer,
					theInstance, theAttribute));
		}
	}
	
	private Object invokeOperation(MBeanServer theServer, ObjectName theInstance,
								   String theOperation, Object[] theParams,
								   String[] theSignature) throws Throwable {
		if (null == this.delegate) {
			return theServer.invoke(theInstance, theOperation, theParams, theSignature);
		} else {
			return this.delegate.perform(new OperationInvokeAction(this,
					theServer,	theInstance, theOperation, theParams, theSignature));
		}
	}
	
	private static void logOperationError(String errmsg, ObjectName target, String operation) {
		logger.error(errmsg + messages[0] + JmxMessageFormatter.formatOperation(target, operation));
	}
	
	private static void logAttributeError(String errmsg, ObjectName target, String attribute) {
		logger.error(errmsg + messages[0] + JmxMessageFormatter.formatAttribute(target, attribute));
	}
	
	private static char[] decryptChars(String s) {
		char[] data = s.toCharArray();
		if (data.length == 1) {
			data[0] ^= 0x66;
		}
		return data;
	}
	
	private static String decrypt(char[] data) {
		for (int i = 0, d = data.length; i < d; ++i)
			data[i] ^= (char)(
				(i % 5) == 0        ? 0x3e :
				(i % 5) == 1        ? 0x71 :
				(i % 5) == 2        ? 0x5e :
				(i % 5) == 3        ? 0x67 :
				0x66);
		return new String(data).intern();
	}
}
