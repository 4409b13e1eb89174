/*
 * Decides, for a custom-activity rule, whether a method call should start call-stack capture for
 * the current transaction. Both the begin and the end hook look up the rule by id and evaluate its
 * guard; a rule is then evaluated at method entry unless it is marked as evaluated on exit.
 * onMethodBeginTracked returns Boolean.TRUE when capture starts, and onMethodEndTracked does
 * nothing when it receives a non-null state. matchAndCapture drops a current context that fails
 * the affinity check, evaluates the rule's snapshot expression and, if getCaptureFilter accepts
 * the value, marks this interceptor as the trigger and starts the call graph.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNodeKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.AbstractPojoEntryPoint;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.util.org.apache.log4j.Logger;

public class TransactionMonitorInterceptor extends AbstractPojoEntryPoint {
	private static final Logger log5;

	// 0
	private static final int GUARD_FAILED = 0;
	// 1
	private static final int MISSING_TXCONTEXT = 1;
	// 2
	private static final int EVALUATED_SNAPSHOT_EXPR = 2;

	public static final String NAME;
	public static final String DESCRIPTION;
	private static final String[] strings;

	static {
		DESCRIPTION = decode(prepare(""));
		NAME = decode(prepare(""));
	}

	static {
		String[] values = new String[3];
		values[GUARD_FAILED] = decode(prepare(""));
		values[MISSING_TXCONTEXT] = decode(prepare(""));
		values[EVALUATED_SNAPSHOT_EXPR] = decode(prepare(""));
		strings = values;
	}

	static {
		log5 = Logger.getLogger(decode(prepare("")));
	}

	@Override
	public Object onMethodBeginTracked(Object invoked, String methodClz,
			String methodName, Object[] params, int id) {
		// On an instrumented thread, entry does nothing and returns null, and the end hook makes
		// the same check.
		if (CustomActivityHelper.isInstrumentedThread()) {
			return null;
		} else {
			boolean log = log5.isDebugEnabled();

			InstrumentationRuleSet rule = CustomActivityHelper.findInterceptorAt(id);

			// At entry there is no throwable or return value yet, so both are passed as null; only
			// Boolean.TRUE passes the guard, and null or any other result counts as failed.
			if (!Boolean.TRUE.equals(CustomActivityHelper.invokeWithoutLogging(rule.getGuard(), invoked, methodClz, methodName, params, null, null))) {
				if (log) {
					log5.debug(strings[GUARD_FAILED]);
				}
			} else if (!rule.isEvaluatedOnExit()) {
				if (matchAndCapture(invoked, methodClz, methodName, params, null, null, id, rule)) {
					return Boolean.TRUE;
				}
			}
			return null;
		}
	}

	private boolean matchAndCapture(Object invoked, String methodClz,
			String methodName, Object[] params, Throwable throwable,
			Object value, int activityRuleId,
			InstrumentationRuleSet rule) {
		boolean log = log5.isDebugEnabled();
		TransactionContext3 txC = TransactionMonitorAgentService
				.getTransactionMonitor().getRequestContext();
		// When a context exists and hasNoAffinity returns false for this rule id, the context is
		// purged with reason invalidAffinity and cleared, and the method carries on with no
		// context.
		if (txC != null
				&& !hasNoAffinity(txC,
						activityRuleId)) {
			((CurrentRequestContext) txC)
					.purge(CurrentRequestContext.PurgeReason.invalidAffinity);
			txC = null;
			TransactionMonitorAgentService.getTransactionMonitor().getContextManager()
					.clearCurrentContext();
		}

		if (txC != null) {
			Object k = CustomActivityHelper.invokeWithLogging(rule,
					invoked, methodClz, methodName, params, throwable, value,
					log5);
			if (log) {
				log5.debug(strings[EVALUATED_SNAPSHOT_EXPR] + k);
			}

			// A null result or a string that evaluateStringCheck flags stops here, and capture
			// does not start.
			if (null != k && !CustomActivityHelper.evaluateStringCheck((String) k,
					log5)) {
				if (getCaptureFilter().accepts((String) k)) {
					this.beginCallStackCapture();
					return true;
				}
			}
			// With a context present and flowCounter at zero, the method returns false without
			// logging. Otherwise it falls through to the error log below, which is also reached
			// when no context remains after the affinity check.
			if (AgentFlags.flowCounter == 0) {
				return false;
			}
		}
		log5.error(strings[MISSING_TXCONTEXT]);
		return false;
	}

	/** Tells which values of the snapshot expression start a capture. */
	interface CaptureFilter {
		boolean accepts(String value);
	}

	/** No rule of a custom activity narrows the values of its snapshot expression: every value starts a capture. */
	protected CaptureFilter getCaptureFilter() {
		return value -> true;
	}

	/**
	 * Sets the trigger before the call graph is initialised. If there is no current transaction
	 * nothing happens, yet matchAndCapture still returns true.
	 */
	private void beginCallStackCapture() {
		TransactionContext4 x = TransactionMonitorAgentService
				.getTransactionMonitor().getContextManager().getCurrentTransaction();

		if (x != null) {
			x.getSnapshotController().setTrigger(this);

			TransactionMonitorAgentService.getTransactionMonitor()
					.initCallGraph(
							x,
							RootNodeKey.ROOT_NODE);
		}
	}

	@Override
	public void onMethodEndTracked(Object invoked, Object value, String methodClz, String methodName, Object[] params, Throwable throwable, Object state, int id) {
		// A non-null state means the capture already started at method begin
		switch (null == state ? 0 : 1) {
		case 1:
			return;
		case 0:
			if (CustomActivityHelper.isInstrumentedThread()) {
				return;
			}

			boolean log = log5.isDebugEnabled();
			InstrumentationRuleSet guard = CustomActivityHelper
					.findInterceptorAt(id);
			// At exit the guard sees the call's throwable and return value, unlike the evaluation
			// at entry.
			if (!Boolean.TRUE.equals(CustomActivityHelper.invokeWithoutLogging(guard.getGuard(), invoked,
					methodClz, methodName, params, throwable, value))) {
				if (log) {
					log5.debug(strings[GUARD_FAILED]);
				}

				return;
			}

			if (guard.isEvaluatedOnExit()) {
				matchAndCapture(invoked, methodClz, methodName, params, throwable,
						value, id, guard);
			}
		}
	}

	/**
	 * The id comes from the shared interceptor registry, not from this instance.
	 */
	public int getInterceptorId() {
		return FastInterceptorClassRegistry.getTransactionMonitorInterceptorId();
	}

	public String getName() {
		return NAME;
	}

	public String getDescription() {
		return DESCRIPTION;
	}

	/**
	 * Only a one-character input is XORed with a fixed key before decoding; longer inputs pass
	 * through unchanged.
	 */
	private static char[] prepare(String text) {
		char[] chars = text.toCharArray();
		if (chars.length == 1) {
			chars[0] = (char) (chars[0] ^ 21);
		}

		return chars;
	}

	/**
	 * XORs each character in place with one of five keys picked by its position modulo 5, then
	 * interns the string.
	 */
	private static String decode(char[] chars) {
		for (int length = chars.length, limit = length, i = 0; limit > i; ++i) {
			char[] buffer = chars;
			int index = i;
			char c = buffer[index];
			int key = 0;

			switch (i % 5) {
			case 0:
				key = 80;
				break;
			case 1:
				key = 67;
				break;
			case 2:
				key = 68;
				break;
			case 3:
				key = 56;
				break;
			default:
				key = 21;
			}

			buffer[index] = (char) (c ^ key);
		}

		return (new String(chars)).intern();
	}
}
