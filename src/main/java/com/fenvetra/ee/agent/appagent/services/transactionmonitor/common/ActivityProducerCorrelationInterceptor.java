/*
 * Receives the begin and end callbacks of instrumented methods, finds the rule set for the
 * callback's int index, and sends both into processInvocation with a flag saying which end fired.
 * processInvocation runs a chain of early-return guards: thread check, activity rule match,
 * begin/end point, current transaction context, activity context on the invoked object, and
 * exit-call depth. It then starts an exit call and may bind snapshots. It counts the invocation on
 * the async processing metric or end-to-end latency collector only when that object is the
 * transaction's own entry or exit match, and finally updates correlation.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AverageAsyncProcessingTimeMetric;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EndToEndLatencyCollector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.SnapshotCorrelationUpdater;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.CustomActivityMatchers;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ActivityProducerCorrelationInterceptor extends AbstractInterceptor {

	
	private static final Logger logger = Logger.getLogger(decodeToString(encodeToChars("")));

	public static final String interceptorName = decodeToString(encodeToChars(""));
	public static final String interceptorDescription = decodeToString(encodeToChars(""));

	/**
	 * The int ar is the index used to find this callback's rule set; the method always returns
	 * null, and onMethodEndTracked never reads the context it is handed.
	 */
	public Object onMethodBeginTracked(
			Object invokedObject, 
			String instrumentableType,
			String methodSignature, 
			Object[] params,
			int ar) {

		// Catching Throwable, not just Exception, keeps any failure inside processing from
		// propagating into the instrumented method; it is only logged.
		try {
			processInvocation(CustomActivityHelper.findInterceptorAt(ar), invokedObject, instrumentableType, methodSignature, 
					params, null, null, ar, false);
		} catch (Throwable t) {
			getLogger().error(decodedStrings[1], t);
		}

		return null;
	}
	

	
    /**
     * End callback: unlike the begin callback it forwards the method's throwable and return value,
     * and passes true so processing knows it runs after the method.
     */
    public void onMethodEndTracked(Object invokedObject, Object returnValue,
			String instrumentableType, String methodSignature, Object[] params, 
			Throwable throwable, Object context, int ar) {

		try {
			processInvocation(CustomActivityHelper.findInterceptorAt(ar), invokedObject, instrumentableType, methodSignature, 
					params, throwable, returnValue, ar, true);
		} catch (Throwable t) {
			getLogger().error(decodedStrings[0], t);
		}
	}

    /**
	 * Main processing of the interceptor at either method begin/end (depending on <code>b</code> 
	 * 
	 * @param interceptorRuleSet
	 * @param invokedObject
	 * @param instrumentableType
	 * @param methodSignature
	 * @param params
	 * @param throwable
	 * @param returnValue
	 * @param ar
	 * @param b method invoked at the end (true) or beginning (false) of instrumented method
	 * @throws ReflectionException2
	 * @throws ClassNotFoundException
     */
	protected void processInvocation(InstrumentationRuleSet interceptorRuleSet, Object invokedObject,
									String instrumentableType, String methodSignature, Object[] params, Throwable throwable,
									Object returnValue, int ar, boolean b)
									throws ReflectionException2, ClassNotFoundException{
		// Read once so the debug checks below cost one call; the depth check further down queries
		// the static logger directly instead.
		boolean isDebug = getLogger().isDebugEnabled();

		
		/*
		 * Skip invocations made on an instrumented thread.
		 */
		if (CustomActivityHelper.isInstrumentedThread()) { 

			if (isDebug)
				getLogger().debug(decodedStrings[4]+instrumentableType+""+methodSignature);
			
			// Returning here happens before any rule evaluation, so no matching work is done for
			// such threads.
			return;
		}
		
		// Rules are checked with null throwable and return value even at method end, so matching
		// depends only on the invoked object, type, signature and params.
		if (!CustomActivityHelper.checkActivityRules(interceptorRuleSet.getActivityRules(), invokedObject, instrumentableType, methodSignature, params, null, null)) {
			
			if (isDebug)
				getLogger().debug(decodedStrings[8]+instrumentableType+""+methodSignature);

			return;
		}
		
		/*
		 * Process only at the point (begin or end) the rule set asks for
		 */
		if ((interceptorRuleSet.isOnMethodEnd() && b) || (!interceptorRuleSet.isOnMethodEnd() && !b) ) {
			
			// Reached only on the configured side: a rule set with isOnMethodEnd true does its
			// work on the end callback, and its begin callback stops here after the rule check.
			TransactionMonitor tmI = TransactionMonitorAgentService.getTransactionServices();
			TransactionContext4 tC = tmI.getCurrentTransactionContext();
	
			// check defensively for a missing transaction context
			if (tC == null) {
				// The exception is created only to carry a stack trace into the debug log; it is
				// never thrown.
				Exception ex = new Exception(decodedStrings[7]);
				getLogger().debug(decodedStrings[3], ex);
				return;
			}

			/*
			 *  Confirm that there is no async activity transaction being propagated
			 */
			TransactionContext4 activityTransactionContext = tmI.getActivityTransactionContext(invokedObject, false);
			// An activity transaction context already attached to the invoked object makes this
			// interceptor step aside entirely.
			if (activityTransactionContext != null) {
				getLogger().debug(decodedStrings[6]);
				return;
			}

			CustomActivityMatchers customMatcher = interceptorRuleSet.getCustomMatchers();
			
			// The comparison is strict: with a max level of 10, a context at 10 exit calls still
			// proceeds and one at 11 is skipped.
			if (tC.getExitCallCount() > tmI.getMaxLevel()) {
				if (logger.isDebugEnabled())
					logger.debug(decodedStrings[2]+tmI.getMaxLevel());
				return;
			}

			// Named exit calls are handled first; when AgentFlags.controlCount is zero the method
			// ends there, otherwise it goes on to start an ordinary exit call as well.
			if (interceptorRuleSet.isNamedExitCall()) {
				CustomActivityHelper.processNamedExitCall(customMatcher, tC, invokedObject, instrumentableType, methodSignature, params, throwable, returnValue, interceptorRuleSet, getLogger());
				if (AgentFlags.controlCount == 0)
					return;
			}

			// The returned txInfo drives every later step: snapshot binding, both metric lookups
			// and the correlation update.
			TransactionInfo txInfo = CustomActivityHelper.startExitCall(customMatcher, tC, interceptorRuleSet, invokedObject, 
					instrumentableType, methodSignature, params, throwable, returnValue, getLogger());

			// The same filter result both decides binding and is passed to the end-to-end
			// collector lookup, so the two stay consistent.
			boolean useSnapshots = ExitCallTracker2.applyFilter(tC);
			if (useSnapshots) {
				ExitCallTracker2.bindTransactionContext(tC, txInfo);
			}

			AverageAsyncProcessingTimeMetric averageAsyncProcessingTimeMetric = SnapshotCorrelationUpdater.findAsyncProcessingTimeMetric(tC, txInfo, getLogger(), tmI.getSettings(), TransactionMonitorAgentService.sharedInstance);
			EndToEndLatencyCollector endToEndLatencyCollector = SnapshotCorrelationUpdater.findEndToEndLatencyCollector(useSnapshots, tC, txInfo, getLogger(), TransactionMonitorAgentService.getCorrelationManager());

			/*
			 * Count the invocation on the metrics that belong to this transaction.
			 */
			if (averageAsyncProcessingTimeMetric != null) {
				// Identity comparison: the count is recorded only when the found metric is the
				// very object stored as the entry match, not merely an equal one.
				if (averageAsyncProcessingTimeMetric == txInfo.getEntryMatch()) {
					if (isDebug) {
						final int hashCode = System.identityHashCode(invokedObject);
						getLogger().debug(decodedStrings[10] + txInfo + decodedStrings[5] + instrumentableType + ""+hashCode+"");
					}
					averageAsyncProcessingTimeMetric.recordCount(1);
				}
			}
			
			if (endToEndLatencyCollector != null) {
				// Same identity rule as above, against the exit match rather than the entry match.
				if (endToEndLatencyCollector == txInfo.getExitMatch()) {
					if (isDebug) {
						final int hashCode = System.identityHashCode(invokedObject);
						getLogger().debug(decodedStrings[9] + txInfo + decodedStrings[5] + instrumentableType + ""+hashCode+"");
					}
					endToEndLatencyCollector.recordCount(1);
				}
			}
			

			// Runs whether or not either metric recorded a count.
			SnapshotCorrelationUpdater.updateCorrelation(txInfo);
		}
	}

	protected Logger getLogger() {
		return logger;
	}

	public int getInterceptorId() {
		
		return FastInterceptorClassRegistryBoot.getActivityProducerInProcessCorrelationInterceptorId();
	}
	
	public String getName() {
		return interceptorName;
	}
	
	public String getDescription() {
		return interceptorDescription;
	}
	
	/**
	 * The three true flags are needed because processInvocation forwards params, throwable and
	 * return value to the helper calls.
	 */
	public boolean shouldPassParamsToOnMethodBegin() {
		return true;
	}
	
	public boolean shouldCallOnMethodEnd() {
		return true;
	}	

	public boolean shouldPassReturnValueToOnMethodEnd() {
		return true;
	}
	
	public int getPriority() {
		return 5000;
	}


    /*decode start*/
    private static char [] encodeToChars(String eb){ char [] c = eb.toCharArray(); if(c.length == 1) c[0] ^= 117; return c; }
    // XOR each char with a repeating five-value key
    private static String decodeToString(char[] cb)
    {
        for (int i = 0, len = cb.length; i < len; i++){
            int key;
            switch (i % 5) {
                case 0: key = 101; break;
                case 1: key = 14; break;
                case 2: key = 23; break;
                case 3: key = 74; break;
                default: key = 117; break;
            }
            // The XOR is done in place, so the array passed in is altered; encodeToChars supplies
            // a fresh array from toCharArray.
            cb[i] ^= key;
        }
        return new String(cb).intern();
    }
    private static final String [] decodedStrings;

    /**
     * Static initializers run in text order, so logger and the two name fields call decodeToString
     * before this block assigns decodedStrings; that works because decodeToString reads no static
     * state.
     */
    static
    {
        // The eleven entries are the messages indexed 0 to 10 by the log calls above.
        String [] ds = new String[11];
        ds[0] = decodeToString(encodeToChars(""));
        ds[1] = decodeToString(encodeToChars(""));
        ds[2] = decodeToString(encodeToChars(""));
        ds[3] = decodeToString(encodeToChars(""));
        ds[4] = decodeToString(encodeToChars(""));
        ds[5] = decodeToString(encodeToChars(""));
        ds[6] = decodeToString(encodeToChars(""));
        ds[7] = decodeToString(encodeToChars(""));
        ds[8] = decodeToString(encodeToChars(""));
        ds[9] = decodeToString(encodeToChars(""));
        ds[10] = decodeToString(encodeToChars(""));
        decodedStrings = ds;
    }
    /*decode end*/
}
