/*
 * Marks the current transaction as a POJO entry point each time an instrumented method begins.
 * onMethodBeginTracked optionally logs the context and state, sets the entry point with no match
 * rule or name, then stamps the start time on the current context and registers this interceptor
 * there when one exists. The static initializer builds the name, description, log messages and
 * logger name by passing each constant through prepareChars and then decodeString. It also takes
 * the interceptor id from the registry ordinal.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.AbstractPojoEntryPoint;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.util.org.apache.log4j.Logger;

public class CustomCorrelationMarkerInterceptor extends AbstractPojoEntryPoint {

	private static final String name;
	private static final String description;
	private static final Logger logger;

	/**
	 * Returns the ordinal of this class's constant in FastInterceptorClassRegistry.Id, fixed once
	 * at class load.
	 */
	public int getInterceptorId()
	{
		return interceptorId;
	}

	@Override
	public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int methodId)
	{
		if (logger.isDebugEnabled())
		{
			logger.debug(strings[1] + TransactionMonitorAgentService.getTransactionMonitor().getCurrentTransactionContext() + strings[0] + TransactionMonitorAgentService.getTransactionMonitor().getCurrentState());
		}

		// This runs before the context is read below, so the timestamp and registration apply to
		// the context the monitor holds after the entry point is set.
		TransactionMonitorAgentService.getTransactionMonitor().setEntryPoint(TransactionEntryPointType.POJO, BusinessTransactionType.POJO, (IMatchPointRule)null, (String)null);

		TransactionContext4 context = TransactionMonitorAgentService.getTransactionMonitor().getCurrentTransactionContext();
		// With no current context, timing and registration are skipped, but the entry type is
		// still returned.
		if (context != null)
		{
			context.setStartTimestamp(Clock.now());
			context.registerInterceptor(this);
		}

		return toEntryType((byte)1);
	}

	private static final String[] strings;

	public String getName()
	{
		return name;
	}
	
	public String getDescription()
	{
		return description;
	}

	private static final int interceptorId;

	// flips the lowest bit of a single-character constant before decoding
	private static char[] prepareChars(String value) {
		char[] chars = value.toCharArray();
		if (chars.length == 1) {
			chars[0] = (char)(chars[0] ^ 0x1);
		}
		return chars;
	}

	static {
		name = decodeString(prepareChars(""));
		description = decodeString(prepareChars(""));

		String[] arrayOfString = new String[2];
		arrayOfString[0] = decodeString(prepareChars(""));
		arrayOfString[1] = decodeString(prepareChars(""));

		strings = arrayOfString;
		interceptorId = FastInterceptorClassRegistry.Id.CustomCorrelationMarkerInterceptor.ordinal();

		logger = Logger.getLogger(decodeString(prepareChars("")));
	}

	// XOR-decodes an obfuscated string constant with a five-character key
	private static String decodeString(char[] chars)
	{
		// The key repeats every five characters: index 7 gives 7 % 5 = 2 and uses ']', and index
		// 10 wraps to case 0 and uses ';'.
		for (int i = 0; i < chars.length; i++) {
			switch (i % 5) {
			case 0:
				chars[i] = (char)(chars[i] ^ ';');
				break;
			case 1:
				chars[i] = (char)(chars[i] ^ 'l');
				break;
			case 2:
				chars[i] = (char)(chars[i] ^ ']');
				break;
			case 3:
				chars[i] = (char)(chars[i] ^ '1');
				break;
			default:
				chars[i] = (char)(chars[i] ^ 0x1);
			}

		}

		// Interning returns the shared pooled instance, so equal decoded constants are one object.
		return new String(chars).intern();
	}
}
