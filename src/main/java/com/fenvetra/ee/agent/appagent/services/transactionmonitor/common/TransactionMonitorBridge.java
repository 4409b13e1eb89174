/*
 * Adapts a custom-transaction and error-monitoring API onto the agent's transaction services.
 * Starting a transaction gets or creates a context through ExitCallTracker2, binds or times it on
 * the current thread, begins its request monitor, registers it in the context registry under the
 * caller's key, roots its call graph and hands it to a StaleEntryReaper. Ending looks the context
 * up by that same key, finishes it under the context's own lock, reports metrics, and removes it
 * from the registry and the reaper. Async segments record an exit call on a registered parent and
 * bind a child context to the thread, which endAsyncTransaction later ends through endContext.
 * Keys whose context could not be created go into pendingNames, so later calls with them are
 * dropped quietly rather than warned about.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotRequest;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNodeKey;
import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.AHotspotInterceptor;
import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.HotspotSettings;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorDetails;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.PropagationConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorFactory;
import com.fenvetra.ee.agent.util.ObjectPool;
import com.fenvetra.ee.agent.util.BoundedCache;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.ContextDescriber;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.util.javaspecific.BoundedMap;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestUserExperience;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

@Deprecated
public class TransactionMonitorBridge implements ErrorMonitor
{
    /**
     * The logger category, like every entry of messages, is built at class initialisation by
     * passing a char array through decodeChars and then decodeString.
     */
    private static final Logger logger = Logger.getLogger(decodeString(decodeChars("")));

    /**
     * Read once and shared: this same config is passed to begin() on every request monitor that
     * this class starts.
     */
    private static final PropagationConfig propagationConfig = PropagationDefaults.get();

    /**
     * Holds keys whose context could not be created, capped at 5000 entries. startTransaction maps
     * such an id to itself, and startCorrelatedTransaction maps transactionName to
     * requestMonitorId. The end methods use it to tell a known dropped key from an unknown one and
     * remove the key. startAsyncTransaction uses it to detect a parent that was never created.
     */
    final private BoundedMap<String, String> pendingNames = new BoundedCache(5000,
            messages[13], messages[12]);
    

   /**
    * Holds the exit call recorded by the latest startAsyncTransaction, so that setExitCallDetail
    * can update its detail string. endAsyncTransaction removes it. The field is static, so every
    * instance shares it.
    */
   private static final ObjectPool<SnapshotExitCall> currentExitCall = new ObjectPool<SnapshotExitCall>();
    /**
     * Receives this bridge at construction and tracks the entries and calls added by the start
     * methods. The end methods remove them again.
     */
    final private StaleEntryReaper reaper;
    /**
     * startAsyncTransaction sets it to true when the parent key is only pending, and to false
     * after a successful async start. While it is true, setExitCallDetail, addSnapshotProperty and
     * addSnapshotProperties all return false.
     */
    final private ObjectPool<Boolean> asyncFlag = new BooleanObjectPool();

    /**
     * Log texts are looked up by index throughout the class. Every entry is built when the class
     * is initialised.
     */
    private static final String[] messages = {decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars(""))};

    /**
     * Timeouts for the reaper come from the config manager and properties. Passing this lets the
     * reaper act on this bridge.
     */
    public TransactionMonitorBridge(IConfigManager configManager, Scheduler scheduler, Map<String, String> properties) {
         reaper = new StaleEntryReaper(this, configManager, scheduler, properties);
    }

    /**
     * Same as the other constructor, but the reaper gets an explicit TTL and reaping frequency
     * instead of reading them from properties.
     */
    public TransactionMonitorBridge(IConfigManager configManager, Scheduler scheduler,
                                    int entryTTL, int reapingFrequency) {
         reaper = new StaleEntryReaper(this, configManager, scheduler, entryTTL, reapingFrequency);
    }

    /**
     * Delegates to the reaper and returns its request timeout.
     */
    public int getEntryTTL() {
        return reaper.getRequestTimeout();
    }

    /**
     * Delegates to the reaper and returns its call timeout.
     */
    public int getReapingFrequency() {
        return reaper.getCallTimeout();
    }

    /**
     * Nothing to start here, because the reaper is already created in the constructor.
     */
    public void start() {
    }

    @Override
    public void stop()
    {
        // Tracked state is cleared in this order: the reaper, pendingNames, the exit-call pool,
        // the tracker state and then the async flag pool. Each pool failure is caught and logged
        // only when it is not ignorable, so a failure in the first pool does not skip the later
        // steps.
        reaper.clearEntries();
        pendingNames.clear();
        try {
            currentExitCall.removeAll();
        } catch (ReflectionException2 e) {
            if(!e.isIgnorable()) {
                logger.warn(messages[29], e);
            }
        }
        // The tracker's state is reset between the two pool clean-ups. This runs whether or not
        // the first removeAll threw.
        ExitCallTracker2.resetState();
        try {
            asyncFlag.removeAll();
        } catch (ReflectionException2 e) {
            if(!e.isIgnorable()) {
                logger.warn(messages[30], e);
            }
        }
    }

    @Override
    public String startTransaction(String requestMonitorId, String transactionName, boolean isCallRoot) {
        // By default a snapshot may be taken for the transaction.
        return startTransaction(requestMonitorId, transactionName, isCallRoot, true);
    }

    /**
     * @param takeSnapshot     false if no snapshot should be taken for this transaction
     * @return requestMonitorId, or null if no transaction context was created
     */
    public String startTransaction(String requestMonitorId, String transactionName,
                       boolean isCallRoot, boolean takeSnapshot) {
        // If the id is already registered, the old transaction is ended first, using the new
        // isCallRoot value. This keeps one live context per id before a new one is created.
        if (TransactionMonitorAgentService.getContextRegistry().findSession(requestMonitorId) != null) {
            logger.info(messages[28]);
            endTransaction(requestMonitorId, isCallRoot);
        }
        // Returns null when no context could be created for this id. Every later step depends on a
        // non-null context.
        TransactionContext4 transactionContext = ExitCallTracker2.createTransactionFromSpec(requestMonitorId, true);
        if(transactionContext == null) {
            // On failure, only ids starting with messages[27] are remembered in pendingNames, so
            // their later endTransaction logs at info level and removes them. Other ids are only
            // warned about, and their end call falls into the unknown-id branch.
            if (requestMonitorId.startsWith(messages[27])) {
                pendingNames.put(requestMonitorId, requestMonitorId);
                logger.info(messages[25]);
            } else {
                logger.warn(messages[26] + requestMonitorId + "");
            }
            return null;
        } else {
            // The snapshot choice is stored on the context before it is registered or timed.
            transactionContext.setTakeSnapshot(takeSnapshot);
            // A call root gets a completion handler and the call-root flag, and it is bound and
            // timed only when AgentFlags.flag is set. A non-root context is always bound to the
            // thread and timed.
            if(isCallRoot) {
                transactionContext.setCompletionHandler(new
                        TransactionCompletionHandler(transactionContext));
                transactionContext.setCallRoot(true);
                if (AgentFlags.flag) {
                    TransactionMonitorAgentService.getTransactionServices().bindToThread(transactionContext);
                    // switch the current correlation flag
                    TransactionMonitorAgentService.getTransactionServices().startTiming(transactionContext);
                }
            } else {
                // root context needs to be switched with current
                TransactionMonitorAgentService.getTransactionServices().bindToThread(transactionContext);
                // switch the current correlation flag
                TransactionMonitorAgentService.getTransactionServices().startTiming(transactionContext);
            }
            
            // propagate subscription
            transactionContext.getRequestMonitor().begin(propagationConfig);

            // register the context under the id that the caller ends it by
            TransactionMonitorAgentService.getContextRegistry().register(transactionContext, requestMonitorId);
            // The call graph is rooted at ROOT_NODE only after the context has been registered
            // under requestMonitorId.
            TransactionMonitorAgentService.getTransactionServices().initCallGraph(transactionContext, RootNodeKey.ROOT_NODE);
            // Only call roots are registered as async transactions.
            if(isCallRoot)
                TransactionMonitorAgentService.getTransactionServices().registerAsyncTransaction(transactionContext);
            
            // When hotspots are enabled, the hotspot interceptor is also told about the new
            // context.
            if (HotspotSettings.enabled) 
            {
            	// link the calling thread to a transaction context
            	AHotspotInterceptor.startTransaction(transactionContext);
            }
            // manage for stale entries
            reaper.addEntry(requestMonitorId, requestMonitorId, isCallRoot, true);
        }
        // Returns the same id it was given, so the caller passes it back to endTransaction.
        // Returns null when creation failed.
        return requestMonitorId;
    }
    
    @Override
    public String startCorrelatedTransaction(String requestMonitorId, String transactionName, boolean isCallRoot) 
	{
    	// Captures AgentFlags.flag once at entry. The call-root timing choice and the flag update
    	// at the end both use this value.
    	boolean switchContexts = AgentFlags.flag;
		// Sessions here are keyed by transactionName, not requestMonitorId, so a leftover session
		// under that name is ended through endCorrelatedTransaction.
		if (TransactionMonitorAgentService.getContextRegistry().findSession(transactionName) != null) 
		{
			logger.info(messages[20]);
			endCorrelatedTransaction(transactionName, isCallRoot);
		}
		// The entry point is found or created by requestMonitorId, but it is registered, reaped
		// and ended by transactionName.
		TransactionContext transactionContext = ExitCallTracker2.getOrCreateEntryPoint(requestMonitorId);
		if (transactionContext == null) 
		{
			// The failed name is remembered with its entry id, so a later
			// endCorrelatedTransaction(transactionName) drops it quietly.
			pendingNames.put(transactionName, requestMonitorId);
			logger.warn(messages[23] + requestMonitorId
					+ messages[21] + transactionName + messages[22]);
			return null;
		} 
		else 
		{
			if (logger.isDebugEnabled())
				logger.debug(messages[24] + transactionContext + "");
			// After startTransaction, the code uses whatever getCurrentContext returns, not
			// transactionContext itself, for begin, registration, the call graph and the reaper.
			TransactionMonitorAgentService.getTransactionServices().startTransaction(transactionContext);
			// backendType is dereferenced right away, so startTransaction must leave a current
			// context on this thread.
			TransactionContext4 backendType = TransactionMonitorAgentService.getTransactionServices().getCurrentContext();

			// propagate subscription
			backendType.getRequestMonitor().begin(propagationConfig);

	        TransactionMonitorAgentService.getContextRegistry().register(backendType, transactionName);
			TransactionMonitorAgentService.getTransactionServices().initCallGraph(backendType, RootNodeKey.ROOT_NODE);

			// A call root is flagged, registered as async and then detached from the calling
			// thread. It is timed only if the flag was set on entry, while a non-root context is
			// always timed.
			if (isCallRoot) 
			{
				backendType.setCallRoot(true);
				TransactionMonitorAgentService.getTransactionServices().registerAsyncTransaction(backendType);
				TransactionMonitorAgentService.getTransactionServices().clearCurrentContext();
				
				if (switchContexts) 
					TransactionMonitorAgentService.getTransactionServices().startTiming(backendType);
				
			} 
			else 
			{
				// switch the current correlation flag
				TransactionMonitorAgentService.getTransactionServices().startTiming(backendType);
			}
			
			// When hotspots are enabled, the hotspot interceptor is linked to the context taken
			// from the current thread.
			if (HotspotSettings.enabled) 
			{
				// link the calling thread to the transaction context
				AHotspotInterceptor.startTransaction(backendType);
			}
			
			// manage for stale entries
			reaper.addEntry(requestMonitorId, transactionName, isCallRoot, false);
		}
		boolean oddTime = (AgentFlags.counter != 0);
		if (oddTime)
		{
		    AgentFlags.flag = !switchContexts;
		}
		// Returns transactionName, the key that endCorrelatedTransaction expects. Returns null
		// when the entry point could not be created.
		return transactionName;
	}

    @Override
    public boolean startAsyncTransaction(String exitCallName, String detailString, Map<String,String> backendProperties) 
	{
		// The parent must be registered under exitCallName, which is the key returned by one of
		// the start methods.
		TransactionContext4 parentContext = TransactionMonitorAgentService.getContextRegistry()
				.findSession(exitCallName);

		// check for the valid context
		if (parentContext == null) 
		{
			// A parent that was dropped at start sets the async flag, so this segment's later
			// property and detail calls are refused instead of warned about. An unknown parent is
			// only warned about.
			if (pendingNames.get(exitCallName) != null)
			{
				logger.info(messages[10]);
				asyncFlag.set(true);
				return false;
			}

			logger.warn(messages[8] + exitCallName + messages[2] + messages[11]);
			return false;
		}

		// end a current exit call that is still open
		if (TransactionMonitorAgentService.getTransactionServices().getCurrentContext() != null) 
		{
			// Any context already current on this thread is ended first, so a thread carries at
			// most one async child.
			logger.warn(messages[9]);
			endAsyncTransaction(null, null);
		}

		// A parent without a snapshot request is logged at debug level only, and the async start
		// still goes ahead.
		if (snapshotContextOf(parentContext) == null) 
		{
			if (logger.isDebugEnabled())
				logger.debug(messages[7]);
		}

		// get unique invocation
		String exitPointName = ExitCallTracker2.beginExitCall(parentContext, detailString,
				TransactionExitPointType.CUSTOM_ASYNC);
		
		// record the current exit call
		currentExitCall.set(ExitCallTracker2.getCurrentCall());
		
		// The exit call is opened and closed immediately with a duration of 0. This records the
		// async hand-off on the parent without timing it here.
		ExitCallTracker2.endExitCall(parentContext, 0, TransactionExitPointType.CUSTOM_ASYNC, false);
	
		// Creating the child can fail after the exit call was already recorded on the parent. In
		// that case the method returns false with nothing bound.
		TransactionContext4 transactionContext = ExitCallTracker2.createTransactionFromSpec(exitPointName, false);
		if (transactionContext == null)
			return false;
		// The child is registered under exitPointName, so it can be looked up separately from its
		// parent.
		TransactionMonitorAgentService.getContextRegistry().register(transactionContext, exitPointName);
			
		// set exit call for parent correlation
		transactionContext.setExitCallDetail(detailString);

		// endContext uses this name to find the parent and forward the child's errors to it.
		transactionContext.setParentCorrelationName(exitCallName);
		
		// Binding makes the child the thread's current context. setExitCallDetail, the property
		// methods and endAsyncTransaction all find it through getCurrentContext.
		TransactionMonitorAgentService.getTransactionServices().bindToThread(transactionContext);
		
		// propagate subscription
		transactionContext.getRequestMonitor().begin(propagationConfig);
		
		TransactionMonitorAgentService.getTransactionServices().initCallGraph(transactionContext, RootNodeKey.ROOT_NODE);

		// property collection
		addSnapshotProperties(backendProperties);

		// The async flag is cleared only after a fully successful start.
		asyncFlag.set(false);

		// manage for stale entries
		reaper.addCall(transactionContext);
		
		return true;
	}
    
    /**
     * Returns false when the async flag is set, the name is null or no context is current.
     * Otherwise it sets the detail on the current context and, if one was recorded, on the current
     * exit call. It returns true even when no exit call was recorded.
     */
    public boolean setExitCallDetail(String backendName) 
	{
		TransactionContext4 transactionContext;
		if (isAsyncFlagSet()) 
		{
			return false;
		}
		if (backendName == null) 
		{
			return false;
		}
		transactionContext = TransactionMonitorAgentService.getTransactionServices().getCurrentContext();
		if (transactionContext == null) 
		{
			return false;
		}
		transactionContext.setExitCallDetail(backendName);
		SnapshotExitCall currexitCall = currentExitCall.get();
		if (currexitCall != null) 
		{
			currexitCall.setDetailString(backendName);
		}
		
		return true;
	}
    
    /**
     * Unboxes the pooled Boolean directly, so the pool must yield a non-null value.
     */
    private boolean isAsyncFlagSet()
    {
        return asyncFlag.get();
    }

    /**
     * A null key is rejected, but a null value is passed through. The method returns true whenever
     * a context is current, even if there is no snapshot request and the property is dropped.
     */
    @Override
    public boolean addSnapshotProperty(String key, String value) {
        if (key == null || isAsyncFlagSet()) {
            return false;
        }
        TransactionContext4 transactionContext = TransactionMonitorAgentService.getTransactionServices().getCurrentContext();
        if(transactionContext== null) {
            return false; }
        
        SnapshotRequest snapshotContext = currentSnapshotContext();
        if (snapshotContext != null) {
            snapshotContext.addProperty(key, value);
        }
        return true;
    }

    @Override
    public boolean addSnapshotProperties(Map<String, String> backendProperties) {
    	// Captured once per call. When it is true, only the first entry of the map is added before
    	// the loop stops.
    	boolean terminateFlag = AgentFlags.flag;
    	
        // A null or empty map, or a set async flag, returns false before any context lookup.
        if(backendProperties == null || backendProperties.isEmpty() || isAsyncFlagSet()) {
            return false;
        }
        TransactionContext4 transactionContext = TransactionMonitorAgentService.getTransactionServices().getCurrentContext();
        if(transactionContext== null) 
        {
            return false; 
        }
        
        SnapshotRequest snapshotContext = currentSnapshotContext();
        if (snapshotContext != null) 
        {
        	for (String key : backendProperties.keySet()) {
            snapshotContext.addProperty(key, backendProperties.get(key));
            
            if (terminateFlag)
            {
            	break;
            }
        }
        }
        return true;
    }
    
    /**
     * Returns null when no context is current, so callers only need to check the result.
     */
    private SnapshotRequest currentSnapshotContext() {
        TransactionContext4 transactionContext = TransactionMonitorAgentService.getTransactionServices().getCurrentContext();
        if(transactionContext == null) {
            return null; }
            
        return snapshotContextOf(transactionContext);
    }
    
    /**
     * Does no null check, so callers must pass a non-null context.
     */
    private SnapshotRequest snapshotContextOf(TransactionContext4 transactionContext)
    {
        return transactionContext.getSnapshotRequest();
    }

    /**
     * Ends the thread's current context, which is normally the child bound by
     * startAsyncTransaction. It returns false only when nothing is current.
     */
    @Override
	public boolean endAsyncTransaction(String detailString, Throwable caughtException) {
		TransactionContext4 transactionContext = TransactionMonitorAgentService.getTransactionServices()
				.getCurrentContext();
    		
		// check for the valid context
		if (transactionContext == null) {
			logger.info(messages[14]);
			return false;
		}

		if (caughtException != null)
		{
			// The exception is recorded globally and also attached to the context, so endContext
			// can forward it to the parent.
			ErrorDetails errorDetail = ErrorFactory.create(caughtException, detailString);
			TransactionMonitorAgentService.getTransactionServices().getErrorRecorder().record(errorDetail);
			transactionContext.addError(errorDetail);
		}
		
		// The finally block clears the thread's context and the recorded exit call even if
		// endContext throws, so the next async start on this thread begins clean.
		try
		{
            endContext(transactionContext);
		}
		finally
		{
		  TransactionMonitorAgentService.getTransactionServices().clearCurrentContext();
		  currentExitCall.remove();
		}
		return true;
	}
    
    /**
     * Locks on the context so that concurrent callers, such as timeoutCall and
     * endAsyncTransaction, cannot both finish it. The isActive check makes the second caller skip
     * the work.
     */
    public void endContext(TransactionContext4 transactionContext)
	{
		boolean saveVar = AgentFlags.flag;
		synchronized (transactionContext) 
		{
			if (transactionContext.isActive()) 
			{
				
				// propagate errors
				if (transactionContext.getRequestMonitor().propagatesErrors())
					{
					
					// The parent is looked up by correlation name. If it has already ended and
					// been removed, the child's errors are not forwarded.
					TransactionContext4 parentcontext = 
						TransactionMonitorAgentService.getContextRegistry().findSession(transactionContext.getParentCorrelationName());
					
					if (parentcontext != null)
					{
						// Each error is recorded again and added to the parent's error collector
						// with a description of the child. When saveVar is true, only the first
						// error is forwarded.
						for (Object error : transactionContext.getErrors()) 
						{
							ErrorDetails one = (ErrorDetails) error;
							TransactionMonitorAgentService.getTransactionServices().getErrorRecorder().record(one);
							String shortcutString = ContextDescriber.describe(transactionContext);
							parentcontext.getRequestMonitor().getErrorCollector().addErrorEntry(one, shortcutString);
							
                            if (saveVar)
                            {
                            	break;
                            }
						}
					}
				}
				
				TransactionContext3 executionContext = TransactionMonitorAgentService.getTransactionServices().getRequestContext();
				
				// The termination code from finish is used here only in the debug log.
				int termCode = transactionContext.getRequestMonitor().finish(transactionContext, executionContext);
				
				TransactionMonitor.completeTracking(transactionContext);
				
				// add to registry
				TransactionMonitorAgentService.getTransactionServices().onTransactionEnd(transactionContext);

				// remove the transaction context from the repository
				TransactionMonitorAgentService.getContextRegistry().removeSession(transactionContext);
				// The context is marked inactive after it is removed from the registry, so a
				// repeated call does nothing.
				transactionContext.setActive(false);
				
				// manage for stale entries
				reaper.removeCall(transactionContext);

				if (logger.isDebugEnabled()) {
					logger.debug(messages[15] + transactionContext.getName() + messages[17] + Thread.currentThread() + messages[19] + termCode);
				}
				// When saveVar is false, a successful end returns here. Otherwise it falls through
				// to the info log, which also runs when the context was already inactive.
				if (!saveVar)
				{
					return;
				}
		    }
			logger.info(messages[18] +
				transactionContext.getName() + messages[16]);
			}
    }

    @Override
    public boolean endTransaction(String requestMonitorId, boolean isCallRoot) {
        // Ends the transaction with no error details and no exception.
        return endTransaction(requestMonitorId, isCallRoot, null, null);
    }
    
    @Override
	public boolean endTransaction(String requestMonitorId, boolean isCallRoot,
			String errorDetails, Throwable theException) {
		
		// An unknown id returns false. A pending id is removed from pendingNames and logged at
		// info level; any other unknown id gets a different info message.
		TransactionContext4 transactionContext = TransactionMonitorAgentService.getContextRegistry()
                                                            .findSession(requestMonitorId);
        if(transactionContext == null) {
            if (pendingNames.get(requestMonitorId) != null)
            {
                logger.info(messages[0]);
                pendingNames.remove(requestMonitorId);
            }
            else
            {
                logger.info(messages[5] + requestMonitorId +
                        messages[2] + messages[4]);
            }
            return false;
        }

        // The exception is recorded globally but not attached to this context, unlike in
        // endAsyncTransaction.
        if (theException != null)
        {
            ErrorDetails errorDetail = ErrorFactory.create(theException, errorDetails);
            TransactionMonitorAgentService.getTransactionServices().getErrorRecorder().record(errorDetail);
        }

        // Locked per context, so a reaper timeout and a caller's end cannot both run the finish
        // sequence.
        synchronized(transactionContext) {
            try {
                if(transactionContext.isActive()) {
                    TransactionMonitor snapshotRegistry = TransactionMonitorAgentService.getTransactionServices();
                    
                    // Only call roots close their async segment before the context is finished.
                    if (isCallRoot) {
                        // switch the current correlation flag
                        TransactionMonitorAgentService.getTransactionServices().endAsyncSegment(transactionContext);
                    }

                    AbstractTransactionInterceptor.collectHotspotData(transactionContext);

                    // Errors are reported once per context, guarded by isErrorReported.
                    if (transactionContext.getErrors() != null && !transactionContext.isErrorReported()) {
                        TransactionMonitorAgentService.getTransactionServices().reportErrors(transactionContext,
                                transactionContext.getBusinessTransaction().getId());
                    }

                    int terminationCode = 0;
                    TransactionContext3 executionContext = TransactionMonitorAgentService.getTransactionServices().getRequestContext();
                    // A reportable context gets its code from finish. Otherwise the elapsed value
                    // from computeElapsed is stored and also used as terminationCode, and the user
                    // experience is forced to NORMAL.
                    if (transactionContext.isReportable()) {
                        terminationCode = transactionContext.getRequestMonitor().finish(transactionContext, executionContext);
                    } else {
                        terminationCode = transactionContext.getRequestMonitor().computeElapsed(transactionContext);
                        transactionContext.getRequestMonitor().setElapsed(terminationCode);
                        transactionContext.setUserExperience(RequestUserExperience.NORMAL);
                    }
                    TransactionMonitor.completeTracking(transactionContext);

                    // add to registry
                    snapshotRegistry.onTransactionEnd(transactionContext);

                    // report the transaction metrics
                    if (transactionContext.isReportable()) {
                        // Duration and call metrics are recorded only for reportable contexts,
                        // using the code from finish.
                        TransactionMonitorAgentService.getTransactionServices().getMetricsReporter()
                            .recordDuration(terminationCode, transactionContext);

                        TransactionMonitorAgentService.getTransactionServices()
                            .getMetricsReporter()
                                .recordCalls(transactionContext);
                    }
                    // removed the transaction context from the repository
                    TransactionMonitorAgentService.getContextRegistry().removeSession(transactionContext);
                    transactionContext.setActive(false);
				    // The context is released after it is removed and deactivated, so nothing
				    // should touch it afterwards.
				    transactionContext.release();

                    // manage the stale entries
                    this.reaper.removeEntry(requestMonitorId);

                    if (logger.isDebugEnabled()) {
                        logger.debug(messages[1] + transactionContext + messages[3] + terminationCode);
                    }
                } else {
                    // An already inactive context is only logged, and the method still returns
                    // true.
                    logger.info(messages[6]);
                }
            }
            finally
            {
                // Only non-root ends clear the thread's current context, and they do so even if
                // the finish sequence throws.
                if (!isCallRoot) {
                    TransactionMonitorAgentService.getTransactionServices().clearCurrentContext();
                }
            }
        }
        return true;
	}

    /**
     * Runs the same finish sequence as endTransaction, without exception handling. It is keyed by
     * the transactionName that startCorrelatedTransaction registered.
     */
    public boolean endCorrelatedTransaction(String requestMonitorId, boolean isCallRoot) {
    	TransactionContext4 transactionContext = TransactionMonitorAgentService.getContextRegistry()
                .findSession(requestMonitorId);
        if(transactionContext == null) {
            if (pendingNames.get(requestMonitorId) != null)
            {
                logger.info(messages[0]);
                pendingNames.remove(requestMonitorId);
            }
            else
            {
                logger.info(messages[5] + requestMonitorId +
                        messages[2] + messages[4]);
            }
        	return false;
        }
            
        // Locked per context, as in endTransaction, so only one caller runs the finish sequence.
        synchronized(transactionContext) {
        	try
        	{
                if(transactionContext.isActive()) {
            	    TransactionMonitor snapshotRegistry = TransactionMonitorAgentService.getTransactionServices();
            	    if (isCallRoot) {
            	        // switch the current correlation flag
            	        TransactionMonitorAgentService.getTransactionServices().endAsyncSegment(transactionContext);
            	    }
            	
                    AbstractTransactionInterceptor.collectHotspotData(transactionContext);

                    // Errors are reported at most once per context.
                    if (transactionContext.getErrors() != null && !transactionContext.isErrorReported()) {
                        TransactionMonitorAgentService.getTransactionServices().reportErrors(transactionContext,
                                transactionContext.getBusinessTransaction().getId());
                    }
            	
                    int terminationCode = 0;
            	    TransactionContext3 executionContext = TransactionMonitorAgentService.getTransactionServices().getRequestContext();
            	    // A non-reportable context stores its computed elapsed time and gets a NORMAL
            	    // user experience.
            	    if (transactionContext.isReportable()) {
            		    terminationCode = transactionContext.getRequestMonitor().finish(transactionContext, executionContext);
            	    } else {
                        terminationCode = transactionContext.getRequestMonitor().computeElapsed(transactionContext);
                        transactionContext.getRequestMonitor().setElapsed(terminationCode);
                        transactionContext.setUserExperience(RequestUserExperience.NORMAL);
            	    }

            	    TransactionMonitor.completeTracking(transactionContext);

            	    // add to registry
            	    snapshotRegistry.onTransactionEnd(transactionContext);
            	
            	    // report the transaction metrics
            	    if (transactionContext.isReportable()) {
            		    TransactionMonitorAgentService.getTransactionServices().getMetricsReporter()
            		        .recordDuration(terminationCode, transactionContext);

            		    TransactionMonitorAgentService.getTransactionServices()
            		        .getMetricsReporter()
            		            .recordCalls(transactionContext);
            	    }
            	    // removed the transaction context from the repository
                    TransactionMonitorAgentService.getContextRegistry().removeSession(transactionContext);
                    transactionContext.setActive(false);

        		    // The context is released only after it has been removed from the registry and
        		    // marked inactive.
        		    transactionContext.release();
        		
                    reaper.removeEntry(requestMonitorId);

                    if (logger.isDebugEnabled()) {
                        logger.debug(messages[1] + transactionContext + messages[3] + terminationCode);
                    }
                } else {
                    logger.info(messages[6]);
                }
        	}
        	finally 
        	{
                // A non-root end clears the thread's current context, even if the finish sequence
                // throws.
                if (!isCallRoot) 
        	    {
                    TransactionMonitorAgentService.getTransactionServices().clearCurrentContext();
                }
        	}
        }
        return true;
    }

	@Override
    public void stopTracking(String requestMonitorId) {
        // Only stops the reaper from tracking the id. The context stays registered and active
        // until something ends it.
        reaper.removeEntry(requestMonitorId);
    }

    /** Ends an asynchronous call that ran past the reaper's call timeout. */
    void timeoutCall(TransactionContext4 call) {
        // The call is removed from the reaper before it is ended. endContext removes it again, but
        // only if the context is still active.
        reaper.removeCall(call);
        endContext(call);
    }

    /** Ends a call-root transaction that ran past the reaper's request timeout. */
    void timeoutSnapshotRequest(String requestMonitorId, String regId) {
        // Ends with isCallRoot true, so the async segment is closed and the calling thread's
        // current context is left unchanged.
        endTransaction(requestMonitorId, true);
    }

    /** Ends a transaction that ran past the reaper's request timeout. */
    void timeoutRequest(String requestMonitorId, String regId) {
        // Ends with isCallRoot false, so the current context of the thread running this method is
        // cleared in the finally block.
        endTransaction(requestMonitorId, false);
    }

    /**
     * Converts the string to a char array. Only a one-character input is changed, by XOR with 100,
     * and longer arrays are returned unchanged.
     */
    private static char[] decodeChars(String str) {
        char[] cs = str.toCharArray();
        if (cs.length == 1)
            cs[0] ^= 100;

        return cs;
    }

    /**
     * XORs each char in place with a key that cycles every five positions, then interns the
     * result, so equal texts share one instance.
     */
    private static String decodeString(char[] chars) {
        char[] cs = chars;
        for (int ic = 0, len = cs.length; ic < len; ic++)
            cs[ic] ^= switch(ic % 5) {
                case 0 -> 59;
                case 1 -> 56;
                case 2 -> 75;
                case 3 -> 63;
                default -> 100;
            };
        return new String(cs).intern();
    }
}
