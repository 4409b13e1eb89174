/*
 * Handles custom asynchronous exit calls by writing a correlation header onto the invoked object
 * and reading a detail string back through the shared detailResolver. When onMethodBegin runs
 * inside a transaction, it calls startSnapshot with no exit call record. That stores the disabled
 * header, and base-class processing follows only when AgentFlags.flag is set. Outside a
 * transaction, control always passes to the base class. getExitPointEntry and recordExitCall each
 * return early when the invoked object is null. recordExitCall may also toggle the global
 * AgentFlags.flag.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallMatch;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

@Deprecated
public class ExitCallInterceptor extends AbstractExitCallInterceptor
{
	private static Logger logger;
	
	private static final String name;
	private static final String description;
	/**
	 * Read once per instance at construction, after the static block has set the logger, so a
	 * later change to the log level is not seen by instances that already exist.
	 */
	private final boolean debugEnabled = logger.isDebugEnabled();

	private static ExitCallDetailResolver detailResolver;

	private static final String[] strings;
	
	@Override
	public void onMethodBegin(MethodExecutionEnvironment paramMethodExecutionEnvironment)
	{
		// check to see if we're in a currently running transaction
		if (TransactionMonitorAgentService.getTransactionMonitor().isInTransaction()) {
			// record the exit call without an exit call record
	    	startSnapshot(paramMethodExecutionEnvironment, (TransactionContext4) null);

			// A false flag ends processing here for in-transaction calls, and a true flag lets the
			// base class also handle the call.
			if (! AgentFlags.flag)
				return;
		}

		super.onMethodBegin(paramMethodExecutionEnvironment);
	}

	protected boolean capturesOnBegin()
	{
		return true;
	}

	@Override
	public String getName()
	{
		return name;
	}

	public String getDescription()
	{
		return description;
	}

	@Override
	protected ExitCallMatch getExitPointEntry(MethodExecutionEnvironment paramMethodExecutionEnvironment, ExecutionContext paramExecutionContext)
	{
		// A null invoked object yields no exit point match, so no provider is built.
		if (paramMethodExecutionEnvironment.getInvokedObject() == null)
			return null;

		String detail = detailResolver.getDetail(paramMethodExecutionEnvironment);

		// The provider carries the detail string resolved from the current call.
		return new CustomAsyncExitCallProvider(detail);
	}

	@Override
	protected boolean shouldResolveEntry()
	{
		return true;
	}

	@Override
	protected void startSnapshot(MethodExecutionEnvironment paramMethodExecutionEnvironment, TransactionContext4 paramExitCallRecord)
	{
		if (debugEnabled) {
			logger.debug(strings[1] + paramMethodExecutionEnvironment);
		}

		if (paramMethodExecutionEnvironment.getInvokedObject() == null) {
			return;
		}

		// With a record, the header is built for the CUSTOM_ASYNC exit type. With null, as
		// onMethodBegin passes, the disabled header is stored instead.
		String correlation = paramExitCallRecord != null ? 
        		CorrelationHelper.buildCorrelationHeader(paramExitCallRecord, getExitPointType(), null, false) : 
        		CorrelationHelper.getDisabledHeader();
		detailResolver.setCorrelation(paramMethodExecutionEnvironment, correlation);
	}

	@Override
	protected boolean isSnapshotEligible()
	{
		return true;
	}

	@Override
	protected boolean isTrackingEnabled()
	{
		return true;
	}

	@Override
	protected void recordExitCall(MethodExecutionEnvironment paramMethodExecutionEnvironment, SnapshotExitCall paramSnapshotExitCall)
	{
		// The value is captured before any work, so the toggle below flips relative to the flag's
		// state on entry.
		boolean savedFlag = AgentFlags.flag;
		if (debugEnabled) {
			logger.debug(strings[0] + paramMethodExecutionEnvironment);
		}

		if (paramMethodExecutionEnvironment.getInvokedObject() == null) {
			return;
		}

		String detail = detailResolver.getDetail(paramMethodExecutionEnvironment);
		paramSnapshotExitCall.setDetailString(detail);

		// When mode is nonzero, a flag that was true on entry becomes false, and the reverse. The
		// early return above leaves the flag unchanged.
		if (AgentFlags.mode != 0)
			AgentFlags.flag = !savedFlag;
	}

	@Override
	protected TransactionExitPointType getExitPointType()
	{
		return TransactionExitPointType.CUSTOM_ASYNC;
	}

	// XOR-decodes an obfuscated string constant with a five-character key
	private static String decodeString(String value)
	{
		char[] chars = value.toCharArray();
		// The key cycles every five positions: index 6 gives 6 % 5 = 1 and uses '6'.
		for (int i = 0; i < chars.length; i++) {
			switch (i % 5) {
			case 0:
				chars[i] = (char)(chars[i] ^ 0x3);
				break;
			case 1:
				chars[i] = (char)(chars[i] ^ '6');
				break;
			case 2:
				chars[i] = (char)(chars[i] ^ 'F');
				break;
			case 3:
				chars[i] = (char)(chars[i] ^ '9');
				break;
			default:
				chars[i] = (char)(chars[i] ^ 'y');
			}
		}

		return new String(chars).intern();
	}

	static
	{
		name = decodeString("");
		description = decodeString("");

		String[] arrayOfString = new String[2];
		arrayOfString[0] = decodeString("");
		arrayOfString[1] = decodeString("");
		strings = arrayOfString;
		
		// The logger is named after the decoded name, so name must be assigned first. The logger
		// must exist before any instance is built, because the debugEnabled initializer reads it.
		logger = Logger.getLogger(name);
	}
}
