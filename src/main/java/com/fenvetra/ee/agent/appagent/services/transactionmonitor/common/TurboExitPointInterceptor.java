/*
 * Times calls to an instrumented exit method and records them as exit-call metrics and, when
 * snapshots are on, as snapshot exit calls. onMethodBeginTracked returns the current time, which
 * comes back as preExecutionState in onMethodEndTracked. When the current context carries no exit
 * call of its own, the end hook finds the TransactionSnapshotHolder bound to the same entity and
 * resolves a cached match exit call from it. It then hands the elapsed time to processExitCall.
 * The holder caches both the match exit call and the snapshot exit call, so each is built once.
 * Failures inside the recording steps are logged instead of being thrown.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.Interceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.SnapshotHooks;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CustomExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CustomExitPointManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallStats;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionSnapshotHolder;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.util.org.apache.log4j.Level;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;

public class TurboExitPointInterceptor extends CustomExitPointInterceptor{

	/* Basic identity info */
	private static final String description;
	private static final String name;

	/* Logger */
	private static final Logger LOG;

	/* interceptor's ID */
	private static final int interceptorId;
	
	/* Properties attached to snapshot exit calls */
	private static final NameValuePair[] EMPTY_PROPERTIES;
	
	/**
	 * The begin hook ignores its arguments, so this asks for none.
	 */
	@Override
	public boolean shouldPassParamsToOnMethodBegin() {
		return false;
	}

    /**
     * onMethodEndTracked never reads returnValue and hands null to processExitCall in its place.
     */
    @Override
    public boolean shouldPassReturnValueToOnMethodEnd() {
        return false;
    }
	/**
	 * Gets called during execution of an instrumented method.
	 *
	 * @param invokedObject - 'this' pointer, null if static method
	 * @param invokedClassName - name of invoked object's class
	 * @param invokedMethodName - name of invoked method
	 * @param arguments - method arguments
	 * @return start time of the invocation
	 */
	@Override
	public Object onMethodBeginTracked(final Object invokedObject, final String invokedClassName, final String invokedMethodName,
	                            final Object[] arguments, int bciPoint) {
        // This value becomes preExecutionState at the end hook; with begin at 1000 and end at
        // 1250, the recorded time is 250.
        return SnapshotHooks.currentTime();
	}
	
	/**
	 * Scans the bindings of this entity's engine entry and returns the first interceptor that is a
	 * TransactionSnapshotHolder, or null if none is; with the control flag set, only the first
	 * binding is examined.
	 */
	private TransactionSnapshotHolder findExitPointState(int entityId){
		boolean winterIsComing = AgentFlags.controlFlag;
		
		//	Get Interceptor info
		InterceptorBinding[] iBindings = CustomExitPointManager.getBciEngineEntry(entityId).getInterceptorBindings();
        for (InterceptorBinding iBinding : iBindings) {
            Interceptor i = iBinding.getInterceptor();
            if (i instanceof TransactionSnapshotHolder) {
                return (TransactionSnapshotHolder) i;
            }
            if (winterIsComing) {
                break;
            }
        }
		return null;
	}
	
	/**
	 * Returns the holder's cached match exit call when present. Otherwise it lets the superclass
	 * begin hook place an exit call on the context, and keeps that call only when it has a target
	 * type. A null holder yields null.
	 */
	private ExitCall resolveExitPointState(TransactionSnapshotHolder exitPointState, TransactionContext4 txCtx, Object invokedObject, String invokedClassName, 
	        String invokedMethodName, Object[] arguments, int entityId){ 

		if(exitPointState == null){
			return null;
		}
		
		ExitCall matchExitCall = exitPointState.getMatchPoint();
		
		if(matchExitCall == null){ //	No Exit Call found in Transaction Snapshot, get it from Current TC and populate in the Transaction Snapshot
			
			// entityId is passed in the bciPoint position of the superclass hook.
			super.onMethodBeginTracked(invokedObject, invokedClassName, invokedMethodName, arguments, entityId);
			
			matchExitCall = txCtx.getExitCall();
			
			//	Populate the snapshot holder only when a match point is found.
			if(matchExitCall.getTargetType() != null){
				// Moving the exit call from the context into the holder leaves the context's exit
				// call null again, and the holder then answers later lookups without calling the
				// superclass.
				txCtx.setExitCall((ExitCall)null);
				exitPointState.setMatchPoint(matchExitCall);
				matchExitCall = exitPointState.getMatchPoint();
			}else{
				// Without a target type nothing is cached, so the next end hook tries the
				// superclass again.
				matchExitCall = null;
			}
		}
		return matchExitCall;
	}
	
	/**
	 * Records the exit call matched for the current transaction context.
	 *
	 * @param preExecutionState - start time returned by onMethodBeginTracked
	 * @param invokedObject - 'this' pointer, null if static method
	 * @param invokedClassName - name of invoked object's class
	 * @param invokedMethodName - name of invoked method
	 * @param arguments - method arguments
	 * @param throwable - exception thrown
	 * @param returnValue - value returned by method
	 */
	@Override
	public void onMethodEndTracked(final Object invokedObject, final Object returnValue, final String invokedClassName, final String invokedMethodName, final Object[] arguments, final Throwable throwable, final Object preExecutionState, final int entityId) {

		/* Get log levels. */
		Level level = LOG.getEffectiveLevel();
		// Level.X.isGreaterOrEqual(effective) is true when X is at or above the effective
		// threshold: with an effective level of DEBUG, debug is true and trace is false; with
		// TRACE, both are true.
		boolean debug = Level.DEBUG.isGreaterOrEqual(level);
		boolean trace = Level.TRACE.isGreaterOrEqual(level);
		
		if(trace){
			StringBuilder sb = new StringBuilder();
			sb.append(strings[17])
			  .append(invokedObject != null ? invokedObject.toString() : strings[14])
			  .append(strings[13]).append(invokedClassName).append(strings[10]).append(invokedMethodName)
			  .append(strings[6]).append(Integer.toString(entityId));
			LOG.trace(sb.toString());
		}
				
		/* Get the TransactionMonitor. */
		final TransactionMonitor txMonitor = TransactionMonitorAgentService.getTransactionMonitor();
		
		/* Get the current transaction context. */
		final TransactionContext4 txCtx = txMonitor.getCurrentContext();
		
		// Fetched before the null check; processExitCall uses it only in its warning message.
		final TransactionContext3 method = txMonitor.getCurrentRequest();
		
		/* No current transaction, so nothing to do. */
		if (txCtx == null) {
			runCleanup();
			if (debug) {
				LOG.debug(strings[20] + invokedClassName + strings[19] + invokedMethodName);
			}
			return;
		}
		
		if(shouldSkip(txCtx)){
			if(debug){
				LOG.debug(strings[9]);
			}
			return;
		}
		
		try {
			ExitCall entryCall = txCtx.getExitCall();
				
			// Only a context without its own exit call is recorded here; otherwise only the trace
			// line below runs.
			if(entryCall == null){
			    
			    TransactionSnapshotHolder exitPointState = findExitPointState(entityId);
			    ExitCall matchExitCall = resolveExitPointState(exitPointState, txCtx, invokedObject, invokedClassName, invokedMethodName, arguments, entityId); 
			    
			    if(trace){
				        StringBuilder sb = new StringBuilder();
				        sb.append(strings[16]).append(txCtx).append(strings[5])
				        .append(MethodExecutionEnvironment.toString(invokedObject, invokedClassName, invokedMethodName, arguments, null, null)).append(strings[18]).append(matchExitCall);
				        LOG.trace(sb.toString());
				}
				
				if(matchExitCall == null){
					if(debug){
						LOG.debug(strings[11]);
					}
					return;
				}
				
				int timeElapsed = 0;
				
				// The elapsed time stays 0 when begin supplied no Long; otherwise the difference
				// is narrowed to int, so a begin of 5000 and an end of 5120 give 120.
				if(preExecutionState instanceof Long){
					timeElapsed = (int) (SnapshotHooks.currentTime() - (Long)preExecutionState);
				}
				
				/* Update metrics and take snapshot relevant information */
				processExitCall(txCtx, matchExitCall, method, invokedObject, invokedClassName, invokedMethodName,
						arguments, throwable, null, timeElapsed, level);
				
				if(txCtx != null && txCtx.isSnapshotEnabled()){
				    // The holder's snapshot exit call is reused, so every call through this holder
				    // passes the same object along with its own elapsed time.
				    SnapshotExitCall snapshotExitCall = buildExitCall(exitPointState, invokedClassName, invokedMethodName, matchExitCall);				    
				    TransactionMonitorAgentService.getTransactionMonitor().getSnapshotService().addExitCall(txCtx, snapshotExitCall, timeElapsed);
				}
								
				// With the control flag off, the method ends here; with it on, execution continues
				// to the trace line below.
				if(!AgentFlags.controlFlag){
					return;
				}
			}
			if(trace){
			    StringBuilder sb = new StringBuilder();
		        sb.append(strings[8]).append(txCtx).append(strings[5])
		        .append(MethodExecutionEnvironment.toString(invokedObject, invokedClassName, invokedMethodName, arguments, null, null)).append("");
		        LOG.trace(sb.toString());
			}
		} catch (Throwable t) {
			// Errors from the lookup, metrics or snapshot steps are logged with the call, exit
			// point type and context rather than passed on to the instrumented method.
			StringBuilder sb = new StringBuilder();
			sb.append(strings[7]);
			sb.append(MethodExecutionEnvironment.toString(invokedObject, invokedClassName, invokedMethodName, arguments, null, null)).append(strings[12]).append(getExitPointType()).append(strings[15]).append(txCtx);
			LOG.error(sb.toString(), t);
		}
	}
	
	@Override
	protected void processExitCall(TransactionContext4 txCtx, ExitCall exitCall, TransactionContext3 method,
			Object invokedObject, String invokedClassName,
			String invokedMethodName, Object[] arguments, Throwable throwable,
			Object returnValue, int invocationTime, Level level) {
		
		// Metrics are recorded only for a valid TransactionContext and an exit call with a target
		// type; any failure is logged as a warning.
		try{
			List frames = txCtx.getExitPoints();
			TransactionContext txCtxImpl = txCtx.getTransactionContext();
			
			/* Don't execute if we don't have a valid transaction context. */
			if (txCtxImpl == null) {
				return;
			}
			
			boolean shouldCreateBT = !(TransactionMonitorAgentService.getTransactionMonitor().getExitPointSettings().isInstrumentationService(getExitPointType()));
			// True only when the exit point type is not an instrumentation service and a snapshot
			// is active; here it feeds only the debug line.
			shouldCreateBT = shouldCreateBT && shouldCollectDetails();
			
			String targetType = exitCall.getTargetType();
			
			if(targetType != null){				
				long customExitPointId = getCustomExitPointId(exitCall);
				// A custom id above 0 selects the custom exit point name; otherwise the exit
				// point's own name is used.
				String customName = customExitPointId > 0 ? getCustomExitPointName(exitCall) : getExitPointName();					
				// The context must be a TransactionContext2 to look up the stats entry for the
				// custom id; a cast failure falls to the warning below.
				ExitCallStats ecs = ((com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2) txCtx).getIdMetric(customExitPointId, false);
				
				// Stats managers are attached once per entry: a local one from the context's
				// metric service and a global one from the monitor's exit-call manager, both keyed
				// alike.
				if(!ecs.isInitialized()){
					/* Update local and global statistics instrumented by this Exit Point. */
					ecs.setStatsManagers(
							txCtxImpl.getMetricService().getStatsManager(targetType, getExitPointType(), frames, customName, false, exitCall.getIdentifier()),
							TransactionMonitorAgentService.getTransactionMonitor().getExitCallMetricManager().getStatsManager(targetType, getExitPointType(), frames, customName, false, exitCall.getIdentifier()));
				}
				
				// Each call adds its time, and whether it threw, to the entry.
				boolean exception = (throwable != null);
				((com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext2) txCtx).recordIdMetric(false, ecs, invocationTime, exception);
			}
			if(Level.DEBUG.isGreaterOrEqual(level)){
				LOG.debug(strings[0] + txCtxImpl + strings[2] + shouldCreateBT);
			}

		} catch (Throwable e) {
			LOG.warn(strings[3] + MethodExecutionEnvironment.toString(method, invokedClassName, invokedMethodName, arguments, throwable, returnValue)
			            + strings[1] + getExitPointType() + strings[4] + txCtx, e);
		}		
	}
	
	private SnapshotExitCall buildExitCall(TransactionSnapshotHolder exitPointState, String invokedClassName, String invokedMethodName, ExitCall matchExitCall){
	    // Built once per holder: the first call fills the type, names, custom id, empty properties
	    // and detail, and the target type as destination, then stores the result in the holder;
	    // later calls get the stored one.
	    SnapshotExitCall snapshotExitCall = exitPointState.getExitCall();
	    if(snapshotExitCall == null){
	        snapshotExitCall = new SnapshotExitCall();
	        snapshotExitCall.setCallingMethod(invokedClassName + "" + invokedMethodName);
	        snapshotExitCall.setType(getExitPointType());
	        snapshotExitCall.setExitPointName(getExitPointName());
	        snapshotExitCall.setCustomExitPointId(getCustomExitPointId(matchExitCall));
	        snapshotExitCall.setProperties(EMPTY_PROPERTIES);	        
	        snapshotExitCall.setDetailString("");
	        snapshotExitCall.setToComponentId(matchExitCall.getTargetType());
	        exitPointState.setExitCall(snapshotExitCall);
	        snapshotExitCall = exitPointState.getExitCall();
	    }
	    return snapshotExitCall;
	}
    /**
     * {@inheritDoc}
     */
    @Override
    protected void captureExit(ExitCall noopState,
            final Object invokedObject, final String invokedClassName,
            final String invokedMethodName, final Object[] arguments,
            final Throwable throwable, final Object returnValue,
            SnapshotExitCall exitCall) {
        // No Op
        
    }
    /**
     * {@inheritDoc}
     */
    @Override
    protected void onExitCallEnd(TransactionContext4 txCtx, 
            Object invokedObject, String invokedClassName,
            String invokedMethodName, Object[] arguments, Throwable throwable,
            Object returnValue, boolean forTracking) {
        // No Op        
        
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
    protected boolean shouldCollectDetails() {
        // Details are collected only while a snapshot is active, which also gates shouldCreateBT.
        return isSnapshotActive();
    }
    @Override
    public int getPriority() {
        return 6000;
    }

	private static final String[] strings;

	static {
		// Fills the text table and the identity strings, then takes the id from the registry enum
		// position.
		strings = new String[21];

		description = decodeString(decodeChars(""));
		name = decodeString(decodeChars(""));
		strings[0] = decodeString(decodeChars(""));
		strings[1] = decodeString(decodeChars(""));
		strings[2] = decodeString(decodeChars(""));
		strings[3] = decodeString(decodeChars(""));
		strings[4] = decodeString(decodeChars(""));
		strings[5] = decodeString(decodeChars(""));
		strings[6] = decodeString(decodeChars(""));
		strings[7] = decodeString(decodeChars(""));
		strings[8] = decodeString(decodeChars(""));
		strings[9] = decodeString(decodeChars(""));
		strings[10] = decodeString(decodeChars(""));
		strings[11] = decodeString(decodeChars(""));
		strings[12] = decodeString(decodeChars(""));
		strings[13] = decodeString(decodeChars(""));
		strings[14] = decodeString(decodeChars(""));
		strings[15] = decodeString(decodeChars(""));
		strings[16] = decodeString(decodeChars(""));
		strings[17] = decodeString(decodeChars(""));
		strings[18] = decodeString(decodeChars(""));
		strings[19] = decodeString(decodeChars(""));
		strings[20] = decodeString(decodeChars(""));

		LOG = Logger.getLogger(decodeString(decodeChars("")));
		
        // The id is this class's position in the registry enum, fixed once per class load.
        interceptorId = FastInterceptorClassRegistry.Id.TurboExitPointInterceptor.ordinal();
        // One shared empty array serves every snapshot exit call built here.
        EMPTY_PROPERTIES = new NameValuePair[] {};
	}

	/* Decoding of the encoded string constants. */
	private static char[] decodeChars(String ins){
		char[] chars = ins.toCharArray();
		// A single-character input gets one extra XOR before decodeString's per-index XOR; longer
		// inputs pass through unchanged.
		if(chars.length == 1){
			chars[0] = (char) (chars[0] ^ 6);
			return chars;
		}
		return chars;
	}

	private static String decodeString(char[] chars) {
		int len = chars.length;
		for(int i = 0; i < len; i++){
			char cons = (char) 0;
			// Each character is XORed in place with one of five constants chosen by index mod 5,
			// then the result is interned.
			switch(i % 5){
			case 0:
				cons = 125;
				break;
			case 1:
				cons = 57;
				break;
			case 2:
				cons = 16;
				break;
			case 3:
				cons = 59;
				break;
			default:
				cons = 6;
				break;
			}
			chars[i] = (char) (chars[i] ^ cons);
		}
		return new String(chars).intern();
	}

}
