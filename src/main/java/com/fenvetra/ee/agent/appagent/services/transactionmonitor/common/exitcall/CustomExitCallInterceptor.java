/*
 * Reports a custom exit call through AbstractExitCallInterceptor. The constructor fixes the
 * properties, the detail string and a sync or async exit point type. getExitPointEntry wraps these
 * in a PropertiesExitCall, startSnapshot stores a correlation header, and recordExitCall copies
 * the detail string onto the snapshot exit call. Failure is not taken from the intercepted method:
 * markFailed sets the flag and message that hasThrownException and describeError return, then ends
 * the call. The failed, failureMessage and snapshotDetail fields are plain mutable instance state
 * written by these calls.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorDetails;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExecutionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.FailureException;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

/**
 * Interceptor that adds custom exit call data to the current exit call context.
 */
public class CustomExitCallInterceptor extends AbstractExitCallInterceptor {
    private static final String name;

    private static final String description;

    private static Logger log;

    private static final String[] strings;

    private final Map<String, String> properties;
    private final MethodExecutionEnvironment environment;
    private final String detailString;
	private final TransactionExitPointType exitPointType;
	private boolean failed;
	private String failureMessage;

    /**
     * Stays null until startSnapshot runs. After that it holds either a header built from the
     * transaction context or the disabled header.
     */
    private String snapshotDetail = null;

	/**
     * @param env Execution environment of the intercepted call
     * @param dataMap Properties of the exit call
     * @param customTag Detail string of the exit call
     * @param isSyncCall Whether the call is synchronous
     */
    public CustomExitCallInterceptor(
    		MethodExecutionEnvironment env,
            Map<String, String> dataMap,
            String customTag, boolean isSyncCall) {
        this.properties = dataMap;
        this.detailString = customTag;
        environment = env;
        // true selects CUSTOM and false selects CUSTOM_ASYNC. startSnapshot compares this field
        // with CUSTOM_ASYNC to pass the async flag to the header builder, and toString prints it.
        this.exitPointType = isSyncCall ? 
        		TransactionExitPointType.CUSTOM : TransactionExitPointType.CUSTOM_ASYNC;
    }
    
    public String getSnapshotDetail()
    {
        // Runs the base class begin handling on the environment stored by the constructor before
        // the field is read. The value is returned as it stands afterwards, which is still null if
        // startSnapshot has not run.
        super.onMethodBegin(environment);
        if (log.isDebugEnabled())
        {
            log.debug(strings[0] + snapshotDetail + "");
        }
        return snapshotDetail;
    }
    
	public void markFailed(boolean failed, String failureMessage) {
		this.failed = failed;
		this.failureMessage = failureMessage;
		
		// The current exception is saved so that onMethodEnd sees a FailureException carrying the
		// message when failed is true, or the original exception when it is false. It is then put
		// back, so the environment keeps its own exception once the call has ended.
		Throwable thr = environment.getThrownException();
		if (failed) {
			environment.setThrownException(new FailureException(failureMessage));
		}
		onMethodEnd(environment);
		environment.setThrownException(thr);
	}
	
	/**
	 * Returns only the flag set by markFailed and ignores the environment, so a call counts as
	 * failed only after markFailed(true, ...).
	 */
	@Override
	protected boolean hasThrownException(MethodExecutionEnvironment mee) {
		return failed;
	}
	
	@Override
	protected String describeError(ErrorDetails ctx) {
		return failureMessage;
	}
	
	@Override
	protected boolean isTrackingEnabled() {
		return true;
	}
	
	@Override
	protected boolean isSnapshotEligible() {
		return true;
	}
    
    @Override
	protected ExitCallMatch getExitPointEntry(MethodExecutionEnvironment mee,
			ExecutionContext ctx) {
		// A new PropertiesExitCall is built on every call from the same constructor data.
		return new PropertiesExitCall(mee, properties, detailString, exitPointType);
	}
    
    @Override
    protected boolean shouldResolveEntry() {
    	return true;
    }
    
    @Override
    protected void startSnapshot(MethodExecutionEnvironment env, TransactionContext4 ctx) {
    	// A null context yields the disabled header. Otherwise the header is built from the
    	// context, this instance's exit point type, the agent component id, and whether the type
    	// is CUSTOM_ASYNC.
    	if (ctx != null) {
    		snapshotDetail = CorrelationHelper.buildCorrelationHeader(ctx, getExitPointType(), 
        		TransactionMonitorAgentService.getComponentIdString(),
        		exitPointType == TransactionExitPointType.CUSTOM_ASYNC);
    	}
    	else {
    		snapshotDetail = CorrelationHelper.getDisabledHeader();
    	}
    }
    
    @Override
    protected void recordExitCall(MethodExecutionEnvironment mee,
    		SnapshotExitCall ec) {
    	// Only the detail string is copied onto the snapshot exit call; the properties map goes
    	// through PropertiesExitCall instead.
    	ec.setDetailString(detailString);
    }
    
    @Override
    protected TransactionExitPointType getExitPointType() {
    	return exitPointType;
    }
    
    protected String getDetailString() {
    	return detailString;
    }
    
    @Override
    public String getName() {
        return name;
    }
    
    public String getDescription() {
    	return description;
    }
    
    @Override
    public String toString() {
    	// The flag is read once before the string is built. The counter grows by one only when the
    	// flag was nonzero at that point.
    	int doInc = AgentFlags.countToStrings;
    	
        StringBuilder sb = new StringBuilder();
        sb.append(strings[1]);
        sb.append(strings[2]).append(detailString).append('\'');
        sb.append(strings[3]).append(exitPointType).append('\'');
        sb.append(']');
        
        String ret = sb.toString();
        
        if (doInc != 0) {
        	AgentFlags.toStringCalls++;
        }
        
        return ret;
    }

    private static String decodeString(char[] chrs) {
        int len = chrs.length;
        for (int i = 0; i < len; i++) {
            // Each char is XORed with a key picked by its index modulo 5. The array is changed in
            // place and the result is interned.
            chrs[i] = (char) (chrs[i] ^ (i % 5 == 0 ? 23 : i % 5 == 1 ? 91 : i
                    % 5 == 2 ? 39 : i % 5 == 3 ? 84 : 2));
        }
        return (new String(chrs)).intern();
    }

    private static char[] toXorChars(String str) {
        char[] chrs = str.toCharArray();
        // A one-char input is XORed with 2 here and again with the index-0 key in decodeString.
        // Longer inputs pass through unchanged.
        if (chrs.length == 1) {
            chrs[0] = (char) (chrs[0] ^ 2);
        }
        return chrs;
    }

    static {
        // Runs once at class load and sets every name, message string and the logger name by the
        // same two-step decoding before any instance exists.
        name = 
        	decodeString(toXorChars(""));

        description =
        	decodeString(toXorChars(""));
        
        strings = new String[] { 
        	decodeString(toXorChars("")), 
        	decodeString(toXorChars("")),
        	decodeString(toXorChars("")),
        	decodeString(toXorChars("")) };

        log = Logger.getLogger(decodeString(toXorChars("")));
    }
}
