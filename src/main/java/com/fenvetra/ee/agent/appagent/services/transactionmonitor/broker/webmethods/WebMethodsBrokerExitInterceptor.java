/*
 * Treats calls that send webMethods broker messages as exit calls and, when the shared
 * ServiceConfigListener switch is on, writes a correlation header into the outgoing message before
 * the call runs. The message is taken from the call's parameters by extractTarget, which
 * createExitCallState and captureEntry both use, so both see the same message or null. Entry
 * capture is on for every call type and exit capture is off, so only captureEntry does work; each
 * call gets a new WebMethodsBrokerExitCall and a new WebMethodsBrokerExitHandler. Exit points are
 * reported as CUSTOM, with snapshots always active and a backend always required.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.broker.webmethods;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallResult;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationHeaderBuilder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExecutionContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Interceptor for exit calls to the webMethods broker.
 */
public class WebMethodsBrokerExitInterceptor extends ExitCallInterceptor {

	private static final Logger LOGGER;
	private static final String name;
	private static final String description;
	private static final String[] strings;
	private static final int interceptorId;
	
	static {
		name = decodeString(prepareChars(""));
		description = decodeString(prepareChars(""));
		// The order matters: extractTarget logs index 2 for a null parameter, 0 for an empty
		// argument array and 1 for a null first argument.
		strings = new String[] {
				decodeString(prepareChars("")),
				decodeString(prepareChars("")),
				decodeString(prepareChars("")) };
		LOGGER = Logger.getLogger(decodeString(prepareChars("")));
		interceptorId = FastInterceptorClassRegistry.Id.WebMethodsBrokerExit.ordinal();
	}

	/**
	 * One builder per interceptor instance, reused across calls.
	 */
	private final CorrelationHeaderBuilder exitCallFormatter = new CorrelationHeaderBuilder();
	private final ServiceConfigListener config;

	public WebMethodsBrokerExitInterceptor() {
		// Uses the shared instance, so a property change takes effect here without creating a new
		// interceptor.
		this.config = ServiceConfigListener.getInstance();
	}

	@Override
	protected ExitCall createExitCallState(TransactionContext2 transactionContext,
			ExitCallInterceptor interceptor, Object invokedObject, String className,
			String methodName, Object[] params, int type) {
		
		// May be null; the exit call is still created and receives the null target.
		Object target = extractTarget(params);
		
		return new WebMethodsBrokerExitCall(
				this, target, invokedObject);
	}

	@Override
	public int getInterceptorId() {
		return interceptorId;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	protected boolean isSnapshotActive() {
		return true;
	}

	@Override
	protected boolean requiresBackend(ExitCall currentTurn) {
		return true;
	}

	@Override
	protected ExitCallResult createHandler(Object invokedObject,
			String className, String methodName, Object[] params, Throwable t,
			Object returnVal, ExecutionContext turn, ExitCall exitCall) {
		// A new handler for every call; none of the arguments are passed to it.
		return new WebMethodsBrokerExitHandler();
	}

	@Override
	protected boolean shouldCaptureEntry(int type) {
		// True for every type, so captureEntry runs on every intercepted call.
		return true;
	}

	@Override
	protected boolean shouldCaptureExit(int type) {
		// Always false, so captureExit is never reached through this check.
		return false;
	}

	@Override
	protected boolean shouldCollectDetails() {
		return true;
	}

	@Override
	protected void captureEntry(Object invokedObject, String className,
			String methodName, Object[] params, Throwable t, Object returnVal,
			TransactionContext4 transactionContext, int type) {
		// Skip correlation while it is switched off
		if(!config.isEnabled()) {
			return;
        }
		
		// Built only after the enabled check, so no header is produced while correlation is off.
		String correlationHeader = exitCallFormatter.build(
				transactionContext, true);
		
		// Extracted again instead of reusing the target from createExitCallState; it may be null
		// when the parameters are malformed.
		Object message = extractTarget(params);
		WebMethodsCorrelationHelper.writeCorrelationHeader(LOGGER, message, correlationHeader);
	}

	@Override
	protected void captureExit(ExitCall exitCall, Object invokedObject,
			String className, String methodName, Object[] params, Throwable t,
			Object returnVal, SnapshotExitCall snapshotStateEntry) {
		// Nothing to do here
	}
	
	/**
	 * Expects params[0] to be the call's argument array and returns its first element: params =
	 * {new Object[]{msg, x}} returns msg, while params = {new Object[0]} logs strings[0] and
	 * returns null. A params[0] that is not an Object[] throws ClassCastException.
	 */
	private Object extractTarget(Object[] params) {
		Object param = params[0];
		if(param == null) {
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug(strings[2]);
			}
			
			return null;
		}
		
		Object[] args = (Object[])param;
		if(args.length == 0) {
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug(strings[0]);
			}
			
			return null;
		}
		
		Object message = args[0];
		if(message == null) {
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug(strings[1]);
			}
			
			return null;
		}
		
		return message;
	}

	@Override
	protected TransactionExitPointType getExitPointType() {
		// Reported as a custom exit point instead of one of the predefined kinds.
		return TransactionExitPointType.CUSTOM;
	}
	
	private static char[] prepareChars(String str) {
        char[] chars = str.toCharArray();
        // Only a one-char input gets this extra XOR, ahead of decodeString's key of 89 for index
        // 0.
        if (chars.length == 1) {
            chars[0] ^= 0x66;
        }
        return chars;
    }
	
	private static String decodeString(char[] arr) {
        // Keys cycle by position as 89, 39, 49, 60 and 102, so index 6 uses 39; the initial 102 is
        // always replaced.
        for (int i = 0, j = arr.length; j > i; ++i) {
            int key = 102;
            switch (i % 5) {
                case 0:
                    key = 89;
                    break;

                case 1:
                    key = 39;
                    break;

                case 2:
                    key = 49;
                    break;

                case 3:
                    key = 60;
                    break;

                case 4:
                    key = 102;
                    break;
            }
            arr[i] = (char)(arr[i] ^ key);
            j = arr.length;
        }
        return new String(arr).intern();

    }

}
