/*
 * Reads from and writes to message objects only through reflection, so it works against whatever
 * message classes the caller's class loaders provide, without linking to them at compile time.
 * Every method name, class name and log text comes from the STRINGS table, which the static block
 * fills once through unmask and decode. Callers use it to check and classify a message, read its
 * body, ID and properties, stamp a correlation property on outgoing messages, and work out a queue
 * or topic destination for a call. Read-only messages are rewritten in refreshProperties, which
 * turns itself off for good after its first reflection failure.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.JMSPropertyType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.JMSPropertyTypeNames;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageDestinationType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageType;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Set;

public class JmsReflectionUtil extends JmsHelperBase
{
	/**
	 * Built with the same unmask and decode helpers as STRINGS; this works inside field
	 * initializers because both helpers use only their argument and no static state.
	 */
	private static final Logger log = Logger.getLogger(decode(unmask("")));
	/**
	 * getMessageClass returns one of these three constants, so callers can cache a class per
	 * message category instead of holding the message.
	 */
	private static final Class<?> textMessageClass = JmsTextMessage.class;
	private static final Class<?> bytesMessageClass = BytesMessageImpl.class;
	private static final Class<?> objectMessageClass = ExitCallBase.class;
	public static final String loggerName = decode(unmask(""));
	/**
	 * A separate logger, under the public loggerName, reports read-only messages that cannot be
	 * rewritten.
	 */
	private static final Logger errorLog = Logger.getLogger(loggerName);
	/**
	 * Set once refreshProperties hits a reflection failure; the shown code never clears it, so the
	 * rewrite stays off for the rest of the run.
	 */
	private static boolean reflectionDisabled = false;
	/**
	 * Indexed lookup table used by every method below; its 57 slots must stay in step with the
	 * indexes used in the code.
	 */
	private static final String[] STRINGS;

	static
	{
		String[] strings = new String[57];
		strings[0] = decode(unmask(""));
		strings[1] = decode(unmask(""));
		strings[2] = decode(unmask(""));
		strings[3] = decode(unmask(""));
		strings[4] = decode(unmask(""));
		strings[5] = decode(unmask(""));
		strings[6] = decode(unmask(""));
		strings[7] = decode(unmask(""));
		strings[8] = decode(unmask(""));
		strings[9] = decode(unmask(""));
		strings[10] = decode(unmask(""));
		strings[11] = decode(unmask(""));
		strings[12] = decode(unmask(""));
		strings[13] = decode(unmask(""));
		strings[14] = decode(unmask(""));
		strings[15] = decode(unmask(""));
		strings[16] = decode(unmask(""));
		strings[17] = decode(unmask(""));
		strings[18] = decode(unmask(""));
		strings[19] = decode(unmask(""));
		strings[20] = decode(unmask(""));
		strings[21] = decode(unmask(""));
		strings[22] = decode(unmask(""));
		strings[23] = decode(unmask(""));
		strings[24] = decode(unmask(""));
		strings[25] = decode(unmask(""));
		strings[26] = decode(unmask(""));
		strings[27] = decode(unmask(""));
		strings[28] = decode(unmask(""));
		strings[29] = decode(unmask(""));
		strings[30] = decode(unmask(""));
		strings[31] = decode(unmask(""));
		strings[32] = decode(unmask(""));
		strings[33] = decode(unmask(""));
		strings[34] = decode(unmask(""));
		strings[35] = decode(unmask(""));
		strings[36] = decode(unmask(""));
		strings[37] = decode(unmask(""));
		strings[38] = decode(unmask(""));
		strings[39] = decode(unmask(""));
		strings[40] = decode(unmask(""));
		strings[41] = decode(unmask(""));
		strings[42] = decode(unmask(""));
		strings[43] = decode(unmask(""));
		strings[44] = decode(unmask(""));
		strings[45] = decode(unmask(""));
		strings[46] = decode(unmask(""));
		strings[47] = decode(unmask(""));
		strings[48] = decode(unmask(""));
		strings[49] = decode(unmask(""));
		strings[50] = decode(unmask(""));
		strings[51] = decode(unmask(""));
		strings[52] = decode(unmask(""));
		strings[53] = decode(unmask(""));
		strings[54] = decode(unmask(""));
		strings[55] = decode(unmask(""));
		strings[56] = decode(unmask(""));
		STRINGS = strings;
	}


	/**
	 * All members are static, so instances are never created.
	 */
	private JmsReflectionUtil()
	{
	}

	public static void assertJmsMessage(Object object)
	{
		// The message in the exception names the object's class, so a non-null argument is needed
		// to reach this throw.
		if (!isJmsMessage(object))
		{
			throw new IllegalArgumentException(STRINGS[11] + object.getClass() + STRINGS[10] + STRINGS[6]);
		}
	}

	public static boolean isJmsMessage(Object object)
	{
		try
		{
			// Checks the object against a type looked up by name, so a missing type comes back as
			// ClassNotFoundException instead of a plain false.
			return ReflectionUtil.isLoadedInstanceOf(STRINGS[6], object);
		}
		catch (ClassNotFoundException e)
		{
			// When the type cannot be loaded, the object is treated as a non-message. At debug
			// level, details of its class are also dumped.
			log.warn(STRINGS[5] + object.getClass() + STRINGS[4] + e);

			if (log.isDebugEnabled())
			{
				ReflectionUtil.dumpClassInfo(object.getClass());
			}
			return false;
		}
	}

	/**
	 * @param messageObject
	 * @return the class that can be cached and reused instead of the given messageObject.
	 */
	public static Class getMessageClass(Object messageObject)
	{
		// The two checks run in order, so a class that matches both type names is reported as the
		// first category.
		if (ReflectionUtil.implementsType(messageObject.getClass(), STRINGS[24]))
		{
			return textMessageClass;
		}
		else if (ReflectionUtil.implementsType(messageObject.getClass(), STRINGS[23]))
		{
			return bytesMessageClass;
		}
		else
		{
			return objectMessageClass;
		}
	}

	/**
	 * @param message the message to get the body from.
	 * @return The message body, or empty string if errors occur.
	 */
	public static String getTextBody(Object message)
	{
		try
		{
			// On a reflection failure it logs once, since reported exceptions are skipped, and
			// returns an empty body instead of throwing.
			return (String) ReflectionUtil.invokeNoArg(message, STRINGS[26]);
		}
		catch (ReflectionException2 ex)
		{
			if (!ex.isReported())
			{
				log.warn(STRINGS[25] + ex.getMessage(), ex);
			}
			return "";
		}
	}

	/** The message property that the correlation header travels under. */
	public static String getCorrelationPropertyName()
	{
		return STRINGS[17];
	}

	public static String getStringProperty(Object message, String prop)
	{
		// Unchecked cast: it relies on the string-typed getter built by getProperty returning a
		// String.
		return (String) getProperty(message, JMSPropertyType.STRING, prop);
	}

	public static Object getProperty(Object message, JMSPropertyType type, String prop)
	{
		try
		{
			// The getter name is built from a prefix, the property type's name and a suffix, then
			// called with one String argument. On failure it returns null, unlike
			// getTypedProperty.
			return ReflectionUtil.invoke(message, STRINGS[14] + JMSPropertyTypeNames.nameOf(type) + STRINGS[12], STRING_ARG_TYPES,
					new Object[]{prop});
		}
		catch (ReflectionException2 ex)
		{
			if (!ex.isReported())
			{
				log.warn(STRINGS[13] + prop + STRINGS[7] + ex.getMessage(), ex);
			}
			return null;
		}
	}

	public static Object getTypedProperty(Object message, JMSPropertyType type, String prop)
	{
		try
		{
			// Same as getProperty but without the suffix on the method name. On failure it returns
			// an empty String even for non-string types, so callers must allow for a String
			// result.
			return ReflectionUtil.invoke(message, STRINGS[14] + JMSPropertyTypeNames.nameOf(type),
					STRING_ARG_TYPES, new Object[]{prop});
		}
		catch (ReflectionException2 ex)
		{
			if (!ex.isReported())
			{
				log.warn(STRINGS[13] + prop + STRINGS[7] + ex.getMessage(), ex);
			}
			return "";
		}
	}

	public static boolean getBooleanProperty(Object message, String prop)
	{
		try
		{
			// The reflective result is unboxed to a primitive, and false also stands for a failed
			// call.
			return (Boolean) ReflectionUtil.invoke(message, STRINGS[9], STRING_ARG_TYPES, new Object[]{prop});
		}
		catch (ReflectionException2 ex)
		{
			if (!ex.isReported())
			{
				log.warn(STRINGS[8] + prop + STRINGS[7] + ex.getMessage(), ex);
			}
			return false;
		}
	}

	public static boolean isPropertySet(Object message, String prop)
	{
		try
		{
			// False here can mean either that the property is absent or that the reflective call
			// failed; the log tells them apart.
			return (Boolean) ReflectionUtil.invoke(message, STRINGS[27], STRING_ARG_TYPES, new Object[]{prop});
		}
		catch (ReflectionException2 ex)
		{
			if (!ex.isReported())
			{
				log.warn(STRINGS[28] + prop + STRINGS[7] + ex.getMessage(), ex);
			}
			return false;
		}
	}

	public static String getMessageId(Object message)
	{
		String result = "";
		try
		{
			// Starts as an empty string, so a failed call yields an empty ID instead of null.
			result = (String) ReflectionUtil.invokeNoArg(message, STRINGS[54]);
		}
		catch (ReflectionException2 ex)
		{
			if (!ex.isReported())
			{
				log.warn(STRINGS[55] + ex.getMessage(), ex);
			}
		}

		return result;
	}

	/**
	 * The prop argument is the value. It is always written under the name
	 * getCorrelationPropertyName returns, not under a name the caller passes.
	 */
	public static void setStringProperty(Object originalMessage, Object messageToBeUpdated, String prop)
	{
		String propertyName = STRINGS[17];
		try
		{
			invokeSetProperty(messageToBeUpdated, propertyName, prop);
		}
		catch (ReflectionException2 ex)
		{
			try{
			// Only a failure whose cause matches the type named in STRINGS[43] leads to the
			// rewrite path; any other failure just logs a warning.
			if (ex.getCause() != null && ReflectionUtil.isLoadedInstanceOf(STRINGS[43], ex.getCause()))
			{
				// the message is read only: rewrite it only if its package is traced
				Set<String> tracedPackages = OperationCall.getTracedPackages();
				String originalPackage = "";
				// A null original leaves the package name empty, which then only matches if the
				// traced set holds that entry.
				if(originalMessage != null)
					originalPackage = originalMessage.getClass().getPackage().getName();

				if (log.isDebugEnabled())
				{
					log.debug(STRINGS[50] +
							(originalMessage == null ? STRINGS[48] : originalMessage.getClass()) + STRINGS[45] + tracedPackages);
				}
				// The rewrite is tried only for messages whose original class lives in a traced
				// package; otherwise the error is logged unless already reported, and the property
				// is left unset.
				if (tracedPackages.contains(originalPackage))
				{
					if (log.isDebugEnabled())
					{
						log.debug(STRINGS[52]);
					}

					refreshProperties(messageToBeUpdated, prop);
					return;
				}

				if (!ex.isReported())
				{
					errorLog.error(STRINGS[53] + originalPackage + STRINGS[51]
							+ STRINGS[44]
							+ STRINGS[47]);
				}
				return;
			}
			if (!ex.isReported())
			{
				log.warn(STRINGS[49] + prop + STRINGS[7] + ex.getMessage(), ex);
			}
			}catch (ClassNotFoundException e){
				log.warn(STRINGS[46], ex);
			}
		}
	}

	/**
	 * Reads all properties of the message, resets the message through reflection, writes the
	 * saved values back and then sets the requested property. After the first reflection failure
	 * this is skipped for all later messages.
	 *
	 * @param toBeUpdated The message whose properties are rewritten.
	 */
	private static void refreshProperties(Object toBeUpdated, String property)
	{
		if (reflectionDisabled)
		{
			return;
		}

		try
		{
			// Uses the declared-method lookup to list the property names on the message's own
			// class.
			Enumeration propertyNames = (Enumeration) ReflectionUtil.invokeDeclared(toBeUpdated, STRINGS[19]);

			// save the current value of each property
			HashMap<String, Object> paramValues = new HashMap<String, Object>();
			// Every value must be saved before the reset call below, because the reset is what
			// clears them. A repeated name keeps only its last value in the map.
			while (propertyNames.hasMoreElements())
			{
				String aName = (String) propertyNames.nextElement();
				Object propertyValue;

				propertyValue = ReflectionUtil.invoke(toBeUpdated, STRINGS[20],
						ReflectionFlags.ONE_STRING, new Object[]{aName});

				paramValues.put(aName, propertyValue);
			}

			// Reset step. After it the message accepts property writes again, and the saved values
			// are written back.
			ReflectionUtil.invokeDeclared(toBeUpdated, STRINGS[16]);

			// write the saved values back
			Set<String> propertyNamesSet = paramValues.keySet();
			// Write-back follows HashMap order, not the order of the original enumeration.
			for (String aName : propertyNamesSet)
			{
				ReflectionUtil.invoke(toBeUpdated,
						STRINGS[21], ReflectionFlags.STRING_AND_OBJECT, new Object[]{aName, paramValues.get(aName)});
			}

			// The correlation property is set last, so the restored values cannot overwrite it.
			invokeSetProperty(toBeUpdated, STRINGS[17], property);
		}
		catch (ReflectionException2 ex)
		{
			// The first failure at any step turns the rewrite off for every later message, even if
			// some properties were already reset.
			reflectionDisabled = true; // stops reflection operations for future messages
			if (!ex.isReported())
			{
				log.error(STRINGS[18] + property + STRINGS[7] + ex.getMessage(), ex);
			}
		}
	}

	/**
	 * Sets the named property of the message to the given value.
	 *
	 * @throws ReflectionException2
	 */
	private static void invokeSetProperty(Object toBeUpdated, String propertyName, String desiredValue)
			throws ReflectionException2
	{
		// A two-String setter: the first argument is the property name, the second is its value.
		// Failures go to the caller.
		ReflectionUtil.invoke(toBeUpdated, STRINGS[22],
				TWO_STRING_ARG_TYPES, new Object[]{propertyName, desiredValue});
	}

	/**
	 * @param message The message to determine the type of
	 * @return the message type
	 */
	public static MessageType getMessageType(Object message)
	{
		// The first two type checks both give TEXT; any other class gives OBJECT.
		if (ReflectionUtil.implementsType(message.getClass(), STRINGS[24]))
		{
			return MessageType.TEXT;
		}
		else if (ReflectionUtil.implementsType(message.getClass(), STRINGS[23]))
		{
			return MessageType.TEXT;
		}

		return MessageType.OBJECT;
	}

	/**
	 * Resolves the destination Object
	 *
	 * @param instance          The object the destination is resolved for
	 * @param initialMessage    The object whose type and names determine the destination
	 * @param destination       The messageDestination to fill in
	 * @return the filled in messageDestination, or {@link DestinationInfo#UNRESOLVED}
	 */
	public static DestinationInfo resolveDestination(Object instance, Object initialMessage, DestinationInfo destination, String destinationMethod, String destinationClassName)
	{
		// With no message, a non-null instance still gets an UNKNOWN destination named after its
		// simple class name plus a fixed suffix, used as both display name and name.
		if (initialMessage == null)
		{
			if (instance != null)
			{
				String anonymousDestination = instance.getClass().getSimpleName() + STRINGS[41];
				destination.set(MessageDestinationType.UNKNOWN, anonymousDestination, anonymousDestination);
				return destination;
			}

			return DestinationInfo.UNRESOLVED;
		}

		boolean namedTopic = false;
		boolean namedQueue = false;
		boolean isQueue = false;
		boolean isTopic = false;

		if (StringUtils.isNotEmpty(destinationMethod))
		{
			try
			{
				// When a destination method is given, the two flags come from no-arg calls on the
				// message. Boolean.parseBoolean is true only for the text "true" in any case, so a
				// null or other result gives false.
				namedQueue = Boolean.parseBoolean(String.valueOf(ReflectionUtil.invokeNoArg(initialMessage, STRINGS[34])));
				namedTopic = Boolean.parseBoolean(String.valueOf(ReflectionUtil.invokeNoArg(initialMessage, STRINGS[35])));
			}
			catch (ReflectionException2 ex)
			{
				if (!ex.isReported())
				{
					log.warn(STRINGS[32] + initialMessage.getClass().getName(), ex);
				}
			}
		}
		else
		{
			try
			{
				// The flags are set one at a time, so if a type lookup throws, flags set earlier
				// keep their values and later ones stay false. For example, a missing named-queue
				// type leaves namedTopic as computed and both isQueue and isTopic false.
				namedTopic = isNamedTopic(initialMessage);
				namedQueue = isNamedQueue(initialMessage);
				isQueue = isQueueMessage(initialMessage);
				isTopic = isTopicMessage(initialMessage);
				// When a message matches both named types and the class name equals STRINGS[38],
				// the topic reading wins.
				if (namedTopic && namedQueue && destinationClassName.equals(STRINGS[38]))
				{
					namedQueue = false;
				}
			}
			catch (ClassNotFoundException e)
			{
				log.warn(STRINGS[33], e);
			}
		}

		if (log.isDebugEnabled())
		{
			log.debug(STRINGS[40] + destinationMethod + STRINGS[39] + namedQueue + STRINGS[37] + namedTopic + "");
		}

		// Precedence is queue type, then topic type, then named queue, then named topic. The first
		// two set only in the branch without a destination method, and use fixed names rather than
		// names read from the message.
		if (isQueue)
		{
			return buildDestination(instance, destination, STRINGS[36], MessageDestinationType.QUEUE, destinationMethod);
		}

		if (isTopic)
		{
			return buildDestination(instance, destination, STRINGS[31], MessageDestinationType.TOPIC, destinationMethod);
		}

		if (namedQueue)
		{
			return resolveQueueDestination(instance, initialMessage, destination, destinationMethod);
		}
		else if (namedTopic)
		{
			return resolveTopicDestination(instance, initialMessage, destination, destinationMethod);
		}

		return DestinationInfo.UNRESOLVED;
	}

	private static boolean isNamedTopic(Object message) throws ClassNotFoundException
	{
		// Loads and initializes the type through the message's own class loader, so the check
		// matches the API version the message was built against. Like the three helpers below, it
		// throws ClassNotFoundException if that loader cannot find the type.
		return Class.forName(STRINGS[42], true, message.getClass().getClassLoader())
				.isAssignableFrom(message.getClass());
	}

	private static boolean isNamedQueue(Object message) throws ClassNotFoundException
	{
		return Class.forName(STRINGS[15], true, message.getClass().getClassLoader())
				.isAssignableFrom(message.getClass());
	}

	private static boolean isTopicMessage(Object message) throws ClassNotFoundException
	{
		return Class.forName(STRINGS[3], true, message.getClass().getClassLoader())
				.isAssignableFrom(message.getClass());
	}

	private static boolean isQueueMessage(Object message) throws ClassNotFoundException
	{
		return Class.forName(STRINGS[56], true, message.getClass().getClassLoader())
				.isAssignableFrom(message.getClass());
	}

	/**
	 * Resolves the topic Destination
	 *
	 * @param instance    The object that is creating this messageDestination
	 * @param destination Used to create new messageDestination
	 * @return the built messageDestination
	 */
	private static DestinationInfo resolveTopicDestination(Object instance, Object message, DestinationInfo destination, String request)
	{
		String destinationName = "";
		try
		{
			// On failure the name stays empty, and a destination is still built with that empty
			// name.
			destinationName = (String) ReflectionUtil.invokeNoArg(message, STRINGS[30]);
		}
		catch (ReflectionException2 ex)
		{
			if (!ex.isReported())
			{
				log.warn(STRINGS[29] + ex.getMessage(), ex);
			}
		}

		return buildDestination(instance, destination, destinationName, MessageDestinationType.TOPIC, request);
	}

	/**
	 * Resolves the queue Destination
	 *
	 * @param instance    The object that is creating this messageDestination
	 * @param destination Used to create new messageDestination
	 * @return the built messageDestination
	 */
	private static DestinationInfo resolveQueueDestination(Object instance, Object message, DestinationInfo destination, String request)
	{
		String destinationName = "";
		try
		{
			destinationName = (String) ReflectionUtil.invokeNoArg(message, STRINGS[1]);
		}
		catch (ReflectionException2 ex)
		{
			if (!ex.isReported())
			{
				// Unlike the topic variant, a failure here is logged at error level.
				log.error(STRINGS[2] + ex.getMessage(), ex);
			}
		}

		return buildDestination(instance, destination, destinationName, MessageDestinationType.QUEUE, request);
	}

	/**
	 * Builds the destination from the given invocation parameters
	 */
	private static DestinationInfo buildDestination(Object instance, DestinationInfo destination, String destinationName, MessageDestinationType type, String destinationMethod)
	{
		if (StringUtils.isNotEmpty(destinationMethod))
		{
			String separator = "";
			destinationName = destinationName.substring(destinationName.lastIndexOf(separator) + 1, destinationName.length());
		}

		String displayName = null;
		// With a null instance, display name and name are the same destination name.
		if (instance != null)
		{
			displayName = instance.getClass().getSimpleName() + "" + destinationName;
			if (log.isDebugEnabled())
			{
				log.debug(STRINGS[0] + destinationName);
			}
		}
		if (displayName != null)
		{
			// set fills the passed-in DestinationInfo and its result is returned to the caller.
			return destination.set(type, displayName, destinationName);
		}
		else
		{
			return destination.set(type, destinationName, destinationName);
		}
	}

	private static char[] unmask(String value)
	{
		char[] chars = value.toCharArray();
		// Only a one-character array gets this extra XOR with 5; longer arrays are returned as
		// they are. toCharArray gives a fresh array, which decode then changes in place.
		if (chars.length == 1)
		{
			chars[0] ^= 5;
		}
		return chars;
	}

	/**
	 * Reverses the XOR masking of a stored string.
	 */
	private static String decode(char[] chars)
	{
		int length = chars.length;
		// The key cycles with the index modulo 5. For example, index 0 uses 19, index 6 uses 111
		// (6 % 5 = 1), index 7 uses 99 and index 9 falls to the default 5.
		for (int i = 0; length > i; i++)
		{
			char current = chars[i];
			int key;
			switch (i % 5)
			{
				case 0:
					key = 19;
					break;
				case 1:
					key = 111;
					break;
				case 2:
					key = 99;
					break;
				case 3:
					key = 32;
					break;
				default:
					key = 5;
					break;
			}
			chars[i] = (char) (current ^ key);
		}
		// Interning makes equal decoded strings share one instance.
		return new String(chars).intern();
	}
}
