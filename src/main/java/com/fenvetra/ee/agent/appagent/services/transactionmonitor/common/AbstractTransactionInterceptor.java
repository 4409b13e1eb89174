/*
 * Turns intercepted method calls into monitored transactions. On entry it decides whether to start
 * a transaction, builds an entry point through the subclass's createEntryPoint, and sets up
 * call-graph and hotspot capture. On exit it ends the session and hands its data to the
 * transaction monitor. doMethodBegin packs its outcome into a Byte through MethodResults.encode,
 * and doMethodEnd reads that byte's bits back, so the begin result must reach the end call either
 * unchanged or wrapped by onMethodBeginTracked. State shared between begin and end lives in the
 * TransactionContext2 from the transaction monitor: its session and request context are set on
 * begin and cleared or restored on end.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.ServiceKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotRequest;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNodeKey;
import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.AHotspotInterceptor;
import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.HotspotSettings;
import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.HotspotTracker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorDetails;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionStatsReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.PropagationConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BtDiscoveryService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransientBTReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExecutionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.MatchPointConfigMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointSpec;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionInfoQueue;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EumConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EumSinkImpl;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpRequestTracker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointCall;
import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestUserExperience;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.controller.api.dto.transientoperations.TransientBTDiscoveryConfig;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds the shared begin and end logic; subclasses supply the entry point type, entry point
 * construction and snapshot propagation, and may narrow which calls start transactions through
 * protected hooks.
 */
public abstract class AbstractTransactionInterceptor extends AbstractInterceptor implements PropagationConfig {
	/**
	 * The logger name is built at class load through decodeString.
	 */
	private static final Logger log = 
		Logger.getLogger(decodeString(toCharArray2("")));
	
	/**
	 * Mask of the request and session tracking flags
	 */
	public static final byte DEFAULT_FLAGS = 0x03;
	/**
	 * Transaction monitor taken once at construction; begin and end paths read the thread's
	 * transaction context through it or through TransactionMonitorAgentService.
	 */
	private final TransactionMonitor agentContext;
	/**
	 * Holds the monitor fetched by initContext; the constructor casts it into agentContext, so
	 * initContext must run first.
	 */
	private Object context;
	
	public AbstractTransactionInterceptor() {
		initContext();
		agentContext = (TransactionMonitor) context;
	}	

	private void initContext() {
		context = TransactionMonitorAgentService.getTransactionMonitor();
	}

	public int getId() {
		return getInterceptorId();
	}

	/**
	 * These answers ask the engine to pass arguments to begin, to call end, and to pass the return
	 * value to end; doMethodEnd relies on being called to close sessions.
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

	/**
	 * doMethodBegin passes this to isTransactionEnabled, so by default entry points are checked
	 * with EntryPointSpec.isEnabled rather than isNestedEnabled.
	 */
	public boolean isNestedAllowed() {
		return false;
	}	
	
	/**
	 * Wraps doMethodBegin so that a correlation created during it travels to the end call. The
	 * context's correlation is read before and after; if one exists only afterwards, the begin
	 * result is stored in it and the correlation is returned instead. onMethodEndTracked
	 * recognizes a CorrelationInfo and ends the correlation tracker after doMethodEnd. When a
	 * correlation already existed before, the plain begin result is returned and the tracker is
	 * not ended by this call.
	 */
	public Object onMethodBeginTracked(Object object, String threadName, String poolName, Object[] args, int entryPointIndex) {
		Object beginObj;
		// Validate the Context
		if (agentContext == null) {
			initContext();
		}		
		TransactionContext2 txContext = agentContext.getTransactionContext();
		CorrelationInfo c2 = txContext.getCorrelation();
		// do the actual interception
		beginObj = doMethodBegin(object, threadName, poolName, args, entryPointIndex);
		
		CorrelationInfo c1;
		if ( ((c1 = txContext.getCorrelation()) != null) && c2 == null) {
			c1.setBeginResult(beginObj);
			beginObj = c1;
		}
		return beginObj;
	}
	
	/*
	 * Called before the invocation of an intercepted method.
	 */
	public Object doMethodBegin(Object object, String callerName,String methodName, Object[] parameters, int entryPointIndex) {
		boolean traceEnabled = log.isTraceEnabled();
		boolean debugEnabled = log.isDebugEnabled();
		TransactionContext2 ctx = agentContext.getTransactionContext(); // To Get the Context of Current Transaction
		com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4 session = ctx.getSession(); // Return current Session
		
		TransactionContext4 entryPoint;
		TransactionContext3 requestContext = ctx.getRequestContext();
		TransactionContext3 requestCtx = requestContext;
		
		ServiceEndpointCall exitCall = null;
		// Outcome flags fed to MethodResults.encode at the end; each stays false unless its branch
		// below sets it.
		boolean hspc = false;
		boolean contextChanged = false;
		boolean requestFinished = false;		
		
		// Runs before any session handling, so a leftover current exit call is cleared first.
		if (agentContext.shouldClearSnapshotState())
			clearSnapshotState(session);

		try {
			begin: {
				// With a session already active, the call is treated as inside it: snapshot state
				// is propagated for the new entry point and no new transaction starts.
				if (session != null) {
					if (traceEnabled)
						log.trace(strings[20]
								+ MethodExecutionEnvironment.toString(object,
										callerName, methodName, parameters)
								+ strings[16]
								+ session + "");
					if (!session.isSnapshotEnabled())
						break begin;
					entryPoint = resolveEntryPoint(ctx, object, callerName, methodName, parameters, false, entryPointIndex);
					if (entryPoint != null) {
						propagateSnapshotState(ctx, callerName, entryPoint);
						if (!entryPoint.isReleasable())
							ctx.releaseEntryPoint(entryPoint);
					}// if
					if (!com.fenvetra.ee.agent.util.AgentFlags.controlFlag)
						break begin;
				}

				/* not currently in a session, start a new one */
				if ((requestCtx != null) && (!hasNoAffinity(requestCtx, entryPointIndex))) {
					ctx.clearRequestContext();
					((CurrentRequestContext) requestCtx).purge(CurrentRequestContext.PurgeReason.invalidAffinity);
					requestCtx = null;
				}
				// Starting of Transaction or Incoming Transaction to Agent
				if (shouldStartTransaction(requestCtx, object,callerName, methodName, parameters, entryPointIndex)) {
					if (traceEnabled)
						log.trace(strings[18]
								+ MethodExecutionEnvironment.toString(object,
										callerName, methodName, parameters)
								+ strings[16]
								+ session + "");
					// The entry point is resolved and contextWasSnapshot captured before
					// prepareTransaction, so a request that starts between here and the check
					// below can set requestFinished.
					entryPoint = resolveEntryPoint(ctx, object, callerName, methodName, parameters, false, entryPointIndex);
					agentContext.prepareTransaction();
					boolean contextWasSnapshot = ctx.hasRequestStarted();
					
					// Checks if the Transaction Needs to be Started or Not
					if (isTransactionEnabled(entryPoint, entryPointIndex, isNestedAllowed())) {
						session = ctx.getSession();
						if (session == null) {
							log.warn(strings[19]);
							// The finally block still runs after this return, and doMethodEnd does
							// nothing with the null result.
							return null;
						} else {
							// Correlation id, origin and path are copied only when the agent
							// kernel has correlation enabled.
							addCorrelationValue(session, ctx);
							session.setEntryPoint(entryPoint);
							propagateCorrelation(ctx, session);
							if (debugEnabled)
								log.debug(strings[22]
										+ session.getName()
										+ "");
							// Registers this interceptor with the session's exit-call registry,
							// whose complete call in endSession yields the exit count.
							session.getExitCallRegistry().registerInterceptor(this);
							TransactionContext3 oldContext = ctx.getRequestContext();
							boolean afterStateChanged = false;
							
							session.markStarted();
							// Call Stack Snapshot Handling for Transaction
							if (isEnabledFor(entryPointIndex)) {
								boolean beforeStateChanged = session.isSnapshotEnabled();
								agentContext.initCallGraph(session, getCallStackSnapshotType());
								if (HotspotSettings.enabled) {
										AHotspotInterceptor.startTransaction(session);								
								}
								if (session.isSnapshotEnabled() && session.getSnapshot() != null) {
									propagateSnapshotState(ctx, callerName, entryPoint);
									if (AgentDebugEventSender.hasSnapshotListeners) {
										agentContext.getSnapshotEventSender().sendSnapshotEvent();
									}
									afterStateChanged = true;
								}

								if (beforeStateChanged && !afterStateChanged
										&& AgentDebugEventSender.hasSnapshotListeners)
									agentContext.getSnapshotEventSender().sendSnapshotEvent();
							}

							if (debugEnabled)
								logEntry(ctx, callerName, methodName, false);
							// The tracker gets the request context read before markStarted.
							HttpRequestTracker.onTransactionStarted(session, oldContext);
							requestFinished = true;
							if (!com.fenvetra.ee.agent.util.AgentFlags.controlFlag)
								break begin;
						}
					}// if
					// A request context still lacking a start time gets the current time and this
					// interceptor, whether or not a transaction was enabled.
					TransactionContext3 nestedRequestContext = ctx.getRequestContext();
					if (nestedRequestContext != null) {
						if (nestedRequestContext.needsStartTime()) {
							nestedRequestContext.setStartTime(com.fenvetra.ee.util.TimeUtils.currentTime());
							nestedRequestContext.setInterceptor(this);
						}
					}
					if (ctx.hasRequestStarted() && !contextWasSnapshot) {
						requestFinished = true;
					}
				}
			}
		} // end try
		catch (Throwable ex) {
			logError(object, callerName, methodName, parameters, debugEnabled, session,
					strings[21], ex, log);
			handleTransactionError(session, ex);
		}
		// end main catch
		finally {
			// Runs even after a failure or the null return: transient discovery first, then
			// service-endpoint handling with an entry point resolved again with postResolution
			// true.
			try {
				/* Ready for discovery */
				hspc = discoverTransientTransaction(object, callerName, methodName, parameters,
						entryPointIndex);
				// A discovery still pending on the context sets the flag even when nothing was
				// reported on this call.
				if (ctx.isDiscoveryPending()) {
					hspc = true;
				}
				
				   EntryPointDelegate handler = TransactionMonitorAgentService.getEntryPointHandler(getEntryPointType());
				   entryPoint = resolveEntryPoint(ctx, object, callerName, methodName, parameters, true, entryPointIndex);				   
				  
				   exitCall = getEntryPointSpec().handleServiceEndpoint(ctx, session, object, callerName,
						  methodName, parameters, entryPointIndex, agentContext,
						  handler, entryPoint);
				 

			} catch (Throwable ex2) {
				log.error(strings[23], ex2);
			}
			// Compared by identity with the context read on entry; a purge, a newly set request or
			// a cleared context all count as a change.
			if (requestContext != ctx.getRequestContext()) { // context changed at some point since the beginning of this method
				contextChanged = true;
			}
		}
		
		return com.fenvetra.ee.agent.util.MethodResults.encode(exitCall != null && exitCall.isActive(), hspc, contextChanged, requestFinished);
	}

	/**
	 * Copies correlation id, origin and path from the context onto the session, only when the
	 * agent kernel has correlation enabled.
	 */
	private void addCorrelationValue(com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4 session, TransactionContext2 ctx) {
			if (AgentKernel.getInstance().isCorrelationEnabled()) {
				session.setCorrelationId(ctx.getCorrelationId());
				session.setCorrelationOrigin(ctx.getCorrelationOrigin());
				session.setCorrelationPath(ctx.getCorrelationPath());
			}
	}

	// End of doMethodBegin
	
	/**
	 * Used to discover a transient business transaction
	 * @return <code>true</code> if a transient business transaction was reported
	 */
	private boolean discoverTransientTransaction(Object object, String callerName,
			String methodName, Object[] parameters, int entryPointIndex) {
		boolean hspc = false;
		TransactionMonitor ctx = TransactionMonitorAgentService.getTransactionMonitor();
		TransactionContext2 tctx = ctx.getTransactionContext();
		BtDiscoveryService w = ServiceKernel
		.getSharedServiceContext().getServiceContext();
		// Returns false early when discovery is disabled for the context, when there is no
		// transient discovery config, when the config map has no entry for this entry point type,
		// when the entry point cannot be resolved, or when no BT name matches.
		if (tctx.isDiscoveryDisabled()) {
			return hspc;
		}
		TransientBTDiscoveryConfig config;
		if (null == (config = w.getTransientBTDiscoveryConfig())) {
			return hspc;
		}
		TransactionMatchPointConfig tmp;
		Map configMap;
		if (null != (configMap = config.getConfigMap())) {
			// The config map is keyed by entry point type, so each subclass sees only the
			// match-point config for its own type.
			tmp = (TransactionMatchPointConfig) configMap.get(getEntryPointType());

			if (null != tmp) {
				
				TransactionContext4 entryPoint = resolveEntryPoint(tctx, object,
						callerName, methodName, parameters, false, entryPointIndex);
				
				if (null != entryPoint ) {
					
						if(entryPoint instanceof HttpRequestData) {
							HttpRequestData ep = (HttpRequestData) entryPoint;
							ep.setTransientDiscovery(true);
						}
						
						// HTTP entry points are flagged for transient discovery before this match;
						// a null name means no match, and nothing is reported.
						String btName = getEntryPointSpec().matchTransientBT(entryPoint,
								entryPointIndex, new MatchPointConfigMatcher(tmp));
				
						if (log.isDebugEnabled()) {
							log.debug(strings[24] + btName);
						}
						
						if (null != btName) {
							TransientBTReporter.report(btName, log, this.getEntryPointType(),
									entryPoint instanceof HttpRequestData,entryPoint);
							hspc = true;
						}
				}
			}
		}
		return hspc;
	}

	/**
	 * Writes the session start time as a decimal string into the context's correlation. A start
	 * time of 0 is treated as unset and skipped, and with no correlation nothing happens.
	 */
	private void propagateCorrelation(TransactionContext2 ctx, com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4 session) {
		CorrelationInfo c = ctx.getCorrelation();
		if (c != null) {
			long stime = session.getStartTime();
			if (stime != 0l) {
				c.setStartTime(Long.toString(stime));
			}
		}
	}

	/**
	 * Logs a failure of the interception; with debug logging, the intercepted call, the session and
	 * the stack trace too.
	 */
	private static void logError(Object object, String callerName, String methodName, Object[] parameters,
			boolean debugEnabled, com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4 session,
			String message, Throwable t, Logger logger) {
		if (debugEnabled) {
			logger.error(message + MethodExecutionEnvironment.toString(object, callerName, methodName, parameters)
					+ strings[16] + session, t);
		} else {
			logger.error(message + t);
		}
	}

	/**
	 * Recovers from a begin failure: marks the session completed under its lock, aborts any
	 * snapshot, and resets the monitor's thread state. If that recovery throws, the original
	 * throwable, not the new one, is logged.
	 */
	private void handleTransactionError(com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4 session, Throwable t) {
		try {
			if (session != null) {
				synchronized (session) {
					session.setCompleted(true);
				}
				if (session.isSnapshotEnabled()) {
					SnapshotRequest snapshot = session.getSnapshot();
					if (snapshot != null) {
						snapshot.abort();
					}
				}
			}
			this.agentContext.resetThreadState();
		} catch (Exception e2) {
			log.error(strings[31], t);
		}
	}

	/**
	 * Should this transaction/call be tracked?
	 * 
	 * @param entryPointIndex
	 *            type of interceptor
	 * @return <code>true</code> if the call should be tracked
	 */
	protected boolean isEnabledFor(int entryPointIndex) {
		// The default allows every index, so call-graph and hotspot setup in doMethodBegin runs
		// for every started session unless a subclass overrides this.
		return true;
	}

	/**
	 * Applies only when the monitor has an EUM configuration: the entry point gets the given flag,
	 * and a non-null nested request context is enabled.
	 */
	protected void applyEumEnabled(boolean eumEnabled,
			HttpRequestData entryPoint, TransactionContext3 nestedRequestContext) {
		if (null != TransactionMonitorAgentService.getTransactionMonitor()
				.getEumConfiguration()) {			
			entryPoint.setEumEnabled(eumEnabled);			
			if (null != nestedRequestContext) {
				nestedRequestContext.setEumEnabled(true);
			}
		}
		
	}

	/**
	 * Counterpart of onMethodBeginTracked: it unwraps a BeginResultWrapper to recover the Byte
	 * from doMethodBegin and runs doMethodEnd. Then, if the begin result was a CorrelationInfo, it
	 * ends the correlation tracker.
	 */
	public void onMethodEndTracked(Object invokedObject, Object returnValue,
			String callerName, String methodName, Object[] parameters, Throwable t,
			Object pcomb, int status) {		
		
		Object beginMethodResult = pcomb;
		if (pcomb instanceof BeginResultWrapper) {
			beginMethodResult = ((BeginResultWrapper) pcomb).getBeginResult();
		}
		doMethodEnd(beginMethodResult, invokedObject, callerName, methodName, parameters,
				t, returnValue, status);
		if (pcomb instanceof CorrelationInfo) {
			if (agentContext == null) {
				initContext();
			}
			agentContext.getCorrelationTracker().end();
		}
	}

	/*
	 * Called after the invocation of an intercepted method.
	 */
	public void doMethodEnd(Object beginMethodResult, Object object, String callerName,
			String methodName, Object[] parameters, Throwable throwable, Object returnValue, int callTypeIndex) {
		if ((beginMethodResult == null) || (!(beginMethodResult instanceof Byte))) {
			return;
		}
		spaceScan: {
			tScan: {
				byte actionFlags = (Byte) beginMethodResult;
				if ((actionFlags & 0x04) == 0x04) {
					getEntryPointSpec().getServiceEndpointTracker().onMethodEnd(null != throwable);
				}
				if ((actionFlags & 0x08) == 0x08) {
					finishTransientDiscovery(TransactionMonitorAgentService.getTransactionMonitor().getTransactionContext());
				}
				if ((actionFlags & DEFAULT_FLAGS) == 0) {
					// Didn't ask to receive anything
					return;
				}
				
				// Prologue
				TransactionContext2 ctx = TransactionMonitorAgentService
						.getTransactionMonitor().getTransactionContext();
				com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4 session = ctx.getSession();
				TransactionContext3 requestCtx = ctx.getRequestContext();

				boolean tracedRequest = false;
				boolean tracedSession = false;
				// A bit counts only when the matching object still exists, so a set bit with a
				// null request context or session traces nothing.
				if ((requestCtx != null) && ((actionFlags & 0x01) > 0)) // request was tracked
					tracedRequest = true;
				if ((session != null) && ((actionFlags & 0x02) > 0)) // session was tracked
					tracedSession = true;
				
				try { /* end monitoring session */
					if ((session != null) && (!session.isEnded())) {
						if (log.isTraceEnabled())
							log.trace(strings[12]
									+ MethodExecutionEnvironment.toString(
											object, callerName, methodName, parameters)
									+ strings[16]
									+ session + strings[14]
									+ tracedSession + strings[9] + strings[8]
									+ tracedRequest + "");
						// break spaceScan leaves both labeled blocks and skips the error report
						// below, but the finally block still runs.
						if (!tracedSession)
							break spaceScan;							
						endSession(ctx, session, requestCtx, throwable);
						session.setActive(false);
						if (!com.fenvetra.ee.agent.util.AgentFlags.controlFlag) {
							break tScan;
						}
					}// end p
					// The intercepted method's throwable becomes error details through
					// ErrorFactory, with no extra data, and goes to the monitor's error handler.
					if (throwable != null) {
						TransactionMonitorAgentService.getTransactionMonitor()
								.getErrorHandler()
								.report(
										ErrorFactory.create(
												throwable, null));
					}// if

				} // end try
				catch (Throwable ex) {
					logError(object, callerName, methodName, parameters,
							log.isDebugEnabled(), session,
							strings[13], ex, log);
				} // end main catch
				finally {

					// Cleanup runs even when ending the session threw, so exit calls, context
					// restore and entry point release are not skipped.
					if (tracedSession || tracedRequest) {
						processExitCalls(session, requestCtx, tracedSession,
								tracedRequest);
						if (tracedSession) {
							TransactionMonitorAgentService.getTransactionMonitor().onSessionEnd(
									tracedRequest);
						}
						// For a tracked session, the session leaves the demarcator context and the
						// session's saved context is restored. A releasable HTTP entry point on
						// the restored request context is released and detached, and an ended
						// restored request context is cleared.
						if ((ctx != null) && (session != null)
								&& (tracedSession)) {
							TransactionMonitorAgentService.getDemarcatorContext()
									.removeSession(session);
							ctx
									.restoreContext(session
											.getSavedContext());

							TransactionContext3 abc = ctx.getRequestContext();
							if (null != abc) {

								HttpRequestData entryPointData = abc
										.getHttpRequestData();

								if (null != entryPointData
										&& entryPointData.isReleasable()) {
									if (log.isDebugEnabled()) {
										log
												.debug(strings[15]
														+ entryPointData
														+ strings[11]
														+ session
														+ "");
									}
									ctx
											.releaseEntryPoint((TransactionContext4) entryPointData);
									abc.setHttpRequestData((HttpRequestData) null);
								}
								if (abc.isEnded()) {

									if (log.isDebugEnabled()) {
										log
												.debug(strings[10]
														+ abc
														+ strings[11]
														+ session
														+ "");
									}
									ctx.clearRequestContext();
								}
							}
						}// end inner if
						// Releases the HTTP entry point of the traced request and resets the
						// continuation flag on the context.
						if ((requestCtx != null)
								&& requestCtx.getHttpRequestData() != null
								&& tracedRequest) {// was a continuation
							ctx
									.releaseEntryPoint((TransactionContext4) requestCtx
											.getHttpRequestData());
							ctx.setContinuation(false);
						}
						// Stats come from the session when it exists with snapshotting off, from
						// the request context when there is no session and the request was traced,
						// and otherwise from nowhere. For example, no session plus a traced
						// request enqueues the request context's stats.
						ExecutionContext es = null;
						if ((session == null)
								|| (!session.isSnapshotEnabled())) {
							es = (session != null) ? (session) : ((!tracedRequest) ? null
									: requestCtx);
						}
						if (es != null)
							TransactionStatsReporter.enqueue(es.getStatsData());
						// The traced request context is cleared last, after its stats have been
						// read.
						if (tracedRequest) {
							ctx.clearRequestContext();
						}// tracedrequest
					}// if
				}// finally
			} // tScan:

		} // spaceScan:

	}// End of doMethodEnd

	/**
	 * Ends transient discovery on the given context; doMethodEnd calls it when bit 0x08 is set.
	 */
	private void finishTransientDiscovery(TransactionContext2 ctx) {
		ctx.endTransientDiscovery();
	}

	/**
	 * Closes a session in a fixed order. Under the session lock, the snapshot is completed and the
	 * session marked completed. Then the error is reported, exit calls are completed and counted,
	 * and hotspot data is collected. The transaction is recorded when snapshotting is off and a
	 * definition exists; EUM data and transaction items are attached, snapshots submitted, async
	 * exits tracked, transaction info queued and the request context's exit calls detached.
	 * startTime stays -1 when the session has no request data.
	 */
	private void endSession(TransactionContext2 ctx, com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4 session,
			TransactionContext3 requestCtx, Throwable throwable) {
		TransactionMonitor tm = TransactionMonitorAgentService.getTransactionMonitor();
		TransactionInfoQueue threadQueues = tm.getTransactionInfoQueue();
		com.fenvetra.ee.agent.appagent.services.AgentSettings as = ctx.getAgentSettings();

		TransactionContext sessionRequest = session.getRequestData();
		long startTime = -1;
		if (sessionRequest != null) {
			startTime = session.getStartTime();
		}

		synchronized (session) {

			if (session.isSnapshotEnabled()) {
				SnapshotRequest snapshot = session.getSnapshot();
				if (snapshot != null) {
					snapshot.complete();
				}// if
				// The EUM sink receives the snapshot's GUID, so EUM data can be tied to that
				// snapshot.
				if (snapshot != null && session.getEumSink() != null) {
					session.getEumSink().setSnapshotGuid(
							snapshot.getGuid(), true);
				}
			}// if
			session.setCompleted(true);
		}// synchronized

		if (throwable != null) {
			ErrorDetails errorDetails = ErrorFactory.create(throwable, null);
			tm.getErrorHandler().report(errorDetails);
		}// if
		int exitCount = session.getExitCallRegistry().complete(session, requestCtx);
		collectHotspotData(session);
		boolean prepareInfo = !session.isSnapshotEnabled()
				&& (session.getTransactionDefinition() != null);
		if (prepareInfo) {
			tm.recordTransaction(session, startTime);
			if (session.isSnapshotEnabled()) {
				SnapshotRequest snapshot = session.getSnapshot();
				snapshot.bind(session);
				if (throwable != null) {
					EumSinkImpl es = session.getEumSink();
					if (es != null)
						es.markError();
				}
			}
		} // if
		// When EUM is active, the context's EUM data goes onto the agent settings and takes the
		// exit count returned by the registry.
		if (EumConfigManager.getInstance()
				.isEumActive()) {

				as.setEumData(ctx.getEumData());
			
			ctx.getEumData().setExitCount(exitCount);

		}

		if ((as.isTransactionItemsEnabled()) && tm.shouldCollectItems(session)) {
			session.setTransactionItems(TransactionDataCollector.collectTransactionItems(session,
					requestCtx, sessionRequest));
		}
		if (session.isSnapshotEnabled()) {
			TransactionMonitor.finishSnapshot(session);
			TransactionMonitorAgentService.getTransactionMonitor().submitSnapshot(session);
		}
		// For JMS entry points or async sessions with async exits, only the last entry of the exit
		// point list is named to the async exit tracker, along with the whole list.
		if (session.hasAsyncExits()
				&& (getEntryPointType() == TransactionEntryPointType.JMS
						|| getEntryPointType() == TransactionEntryPointType.DOTNET_JMS ||
								session.isAsync())) {
			List exits = session.getExitPoints();
			ExitPointEntry e = (ExitPointEntry) exits.get(exits.size() - 1);
			String exitName = e.getName();
			TransactionExitPointType exit_pointType = e.getType();
			String s = e.getDetails();
			TransactionMonitorAgentService.getTransactionMonitor().getAsyncExitTracker()
					.track(exitName,exits,exit_pointType, s);

		}		
		
		TransactionInfo transactionInfo = session.getTransactionInfo();
			if (transactionInfo != null)
			{
			  threadQueues.add(transactionInfo);
			}


		if (requestCtx != null) {
			requestCtx.setExitCalls((List) null);
		}// if
		if (log.isDebugEnabled())
			log.debug(strings[6] + session.getName()
					+ strings[7] + exitCount + "");
	}

	/**
	 * Reports the exit-call data gathered on the request context into the session, then clears the
	 * context's exit calls. It does nothing unless a request context and session exist and the
	 * session was traced; entries without exit-call data are skipped.
	 */
	private void processExitCalls(com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4 session, TransactionContext3 requestCtx,
			boolean tracedSession, boolean tracedRequest) {
		boolean flag = com.fenvetra.ee.agent.util.AgentFlags.controlFlag;
		if ((requestCtx == null) || (!tracedSession) || (session == null)) {
			return;
		}// if 1
		List exits = requestCtx.getExitCalls();// exit calls made inside the entry point
		if (exits != null) {
			for (Iterator i = exits.iterator(); i.hasNext();) {
				ExitCall e = (ExitCall) i
						.next();
				ExitCallData2 abstractExitCallData = e
						.getExitCallData();
				if (abstractExitCallData != null) {
					AbstractExitCallInterceptor.reportCallData(
							session, abstractExitCallData);
				}
				if (flag) {
					break;
				}
			}// for
		}// if 2
		// Clearing happens even when the list of exit calls is null.
		AbstractExitCallInterceptor.clearExitCalls(requestCtx);
	}

	/**
	 * Hands the hotspot data collected on the current thread to the
	 * transaction monitor, or resets it when it is not needed.
	 * 
	 * @param session
	 *            session that is ending
	 */
	public static void collectHotspotData(com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4 session) {
		boolean flag = com.fenvetra.ee.agent.util.AgentFlags.controlFlag;
		boolean hspr = session.isHotspotRequested();
		
		// && binds tighter than ||. Collection happens when hotspots are enabled and requested, or
		// when snapshotting is off and any of always-collect, debug mode, a non-normal user
		// experience or errors holds. Otherwise the thread's hotspot data is reset, and the id
		// returned by the reset is recorded.
		if (HotspotSettings.enabled && hspr || !session.isSnapshotEnabled()
				&& (HotspotSettings.alwaysCollect
						|| session.isDebugMode()
						|| (session.getUserExperience() != RequestUserExperience.NORMAL)
						|| session.hasErrors())) {
			boolean traceEnabled = log.isTraceEnabled();
			boolean debugEnabled = log.isDebugEnabled();

			if (traceEnabled) {
				log.trace(strings[0] + session.getStartTime() + "");
			}
			// Taking the data also clears it from the current thread, so the next transaction on
			// that thread starts empty.
			HotspotTracker ht = AHotspotInterceptor.getAndClearCurrentThreadData();

			hotspots: {
				if (ht != null && ht.hasData()) {
					if (debugEnabled && session.isDebugMode())
						log.debug(strings[3] + session.getName()
								+ "");	
					TransactionMonitorAgentService.getTransactionMonitor().addHotspots(session, ht);
					recordHotspotSnapshot(session, ht.getSnapshotId());
					if (!flag)
						break hotspots;
				}
				if (debugEnabled && session.isDebugMode())
					log.debug(strings[1] + session.getName()
							+ strings[2] + strings[5]);
			}
			if (!flag)
				return;
		}
		if (log.isTraceEnabled()) {
			log.trace(strings[4] + session.getStartTime()
					+ "");
		}
		recordHotspotSnapshot(session, AHotspotInterceptor
				.resetCurrentThreadData());
	}

		/**
		 * Stores a hotspot snapshot id on the session's request metrics and increments the hotspot
		 * count, only when id tracking is on; an id of -1 is skipped.
		 */
		private static void recordHotspotSnapshot(com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4 session, int snapshotId) {
			if (HotspotSettings.trackSnapshotIds && snapshotId != -1) {
			session.getRequestData().getMetrics().getHotspotSnapshotId().set(snapshotId);
			session.getRequestData().getMetrics().getHotspotCount().add(1L);
			if (log.isTraceEnabled())
				log.trace(strings[17]
						+ Integer.toString(snapshotId));
		}
	}

	/**
	 * The spec comes from the handler registered for this interceptor's entry point type.
	 */
	protected EntryPointSpec getEntryPointSpec() {
		return TransactionMonitorAgentService.getEntryPointHandler(getEntryPointType()).getSpec();
	}

	/**
	 * A null entry point is never enabled. Otherwise the spec decides, through its nested check
	 * when nested is true, and is given the handler for this type in both cases.
	 */
	protected boolean isTransactionEnabled(TransactionContext4 entryPoint, int entryPointIndex, boolean nested) {
		if (entryPoint == null) {
			return false;
		}
		EntryPointSpec spec = getEntryPointSpec();
		if (nested) {
			return spec.isNestedEnabled(entryPoint, entryPointIndex, TransactionMonitorAgentService.getEntryPointHandler(getEntryPointType()));
		}
		return spec.isEnabled(entryPoint, entryPointIndex, TransactionMonitorAgentService.getEntryPointHandler(getEntryPointType()));
	}

	/**
	 * Builds an entry point through createEntryPoint and lets postProcessEntryPoint adjust it; a
	 * null target object yields null without calling either. doMethodBegin resolves again in
	 * finally with postResolution true for service-endpoint handling.
	 */
	public TransactionContext4 resolveEntryPoint(
			TransactionContext2 ctx, Object o, String callerName,
			String method, Object[] params, boolean postResolution, int entryPointIndex) {
		if (o == null) {
			return null;
		}
		TransactionContext4 entryPoint = createEntryPoint(ctx, o,
				callerName, method, params, entryPointIndex);
		postProcessEntryPoint(entryPoint, ctx, o, callerName, method, params, postResolution);
		return entryPoint;
	}

	/**
	 * Checks the gates in a fixed order and stops at the first failure: agent enabled, monitor not
	 * overloaded, registered, backend or explicit enabling, request not finished, and the two
	 * exclusion hooks. Only overload and missing registration record a skipped transaction; the
	 * other gates just log.
	 */
	protected boolean shouldStartTransaction(TransactionContext3 brv, Object o,
			String callerName, String method, Object[] params, int entryPointIndex) {
		if (!isAgentEnabled()) {
			if (log.isTraceEnabled()) {
				log.trace(strings[36]);
			}
			return false;
		}
		if (TransactionMonitorAgentService.getTransactionMonitor().isOverloaded()) {
			TransactionMonitorAgentService.getTransactionMonitor().recordSkippedTransaction();
			if (log.isTraceEnabled()) {
				log.trace(strings[35]);
			}
			return false;
		}
		if (!isRegisteredWithController()) {
			TransactionMonitorAgentService.getTransactionMonitor().recordSkippedTransaction();
			if (log.isTraceEnabled()) {
				log.trace(strings[33]);
			}
			return false;
		}
		// The call is refused when isBackendDisabled and isExplicitlyEnabled both return false;
		// with the default hooks, isBackendDisabled alone decides.
		if ((!isBackendDisabled())
				&& (!isExplicitlyEnabled(o, callerName, method, params))) {
			if (log.isDebugEnabled()) {
				log.debug(strings[32] + getEntryPointType() + strings[38]
						+ strings[37]);
			}
			return false;
		}
		if (isRequestFinished(brv)) {
			if (log.isDebugEnabled()) {
				log.debug(strings[39]);
			}
			return false;
		}
		if (isExcludedByIndex(entryPointIndex)) {
			if (log.isDebugEnabled()) {
				log.debug(strings[34]);
			}
			return false;
		}
		if (isExcludedByCount(entryPointIndex)) {
			if (log.isDebugEnabled()) {
				log.debug(strings[34]);
			}
			return false;
		}
		return true;
	}

	/**
	 * The exclusion hooks default to excluding nothing; subclasses override them to skip calls by
	 * index or by count.
	 */
	protected boolean isExcludedByIndex(int entryPointIndex) {
		return false;
	}

	protected boolean isExcludedByCount(int entryPointIndex) {
		return false;
	}

	/**
	 * Defaults to false, so only isBackendDisabled can let a call pass the enabling check.
	 */
	protected boolean isExplicitlyEnabled(Object o, String callerName,
			String method, Object[] params) {
		return false;
	}

	/**
	 * A missing monitor or configuration channel counts as disabled.
	 */
	private boolean isAgentEnabled() {
		TransactionMonitor tm = TransactionMonitorAgentService.getTransactionMonitor();
		if (tm != null) {
			IConfigurationChannel channel = tm.getConfigurationChannel();
			if (channel != null) {
				return channel.isAgentEnabled();
			}
		}
		return false;
	}

	private boolean isRegisteredWithController() {
		return TransactionMonitorAgentService.getTransactionMonitor().getConfigurationChannel()
				.isRegistered();
	}

	protected boolean isBackendDisabled() {

		return TransactionMonitorAgentService.getEntryPointHandler(getEntryPointType())
				.isEnabled();
	}

	/**
	 * A null request context counts as not finished, so it does not block a start.
	 */
	private boolean isRequestFinished(TransactionContext3 brv) {
		return (brv != null) && (brv.isFinished());
	}

	/**
	 * Root node type for the call graph that doMethodBegin starts; subclasses may override it.
	 */
	protected RootNodeKey getCallStackSnapshotType() {
		return RootNodeKey.INTERCEPTOR_NODE;
	}

	/**
	 * Builds the entry point for the intercepted call. It may return null, which
	 * isTransactionEnabled treats as not enabled.
	 */
	protected abstract TransactionContext4 createEntryPoint(
			TransactionContext2 ctx, Object o, String callerName,
			String method, Object[] params, int entryPointIndex);

	/**
	 * A no-op by default. It runs after every createEntryPoint call, with postResolution true only
	 * from the finally block of doMethodBegin.
	 */
	protected void postProcessEntryPoint(
			TransactionContext4 entryPoint,
			TransactionContext2 ctx, Object o,
			String callerName, String method, Object[] params, boolean postResolution) {
	}

	public abstract TransactionEntryPointType getEntryPointType();

	/**
	 * Called with the caller name when a snapshot is active, both for calls inside an existing
	 * session and right after a new session's call graph starts.
	 */
	protected abstract void propagateSnapshotState(
			TransactionContext2 ctx, String fn, TransactionContext4 entryPoint);

	/**
	 * Logs thread info at trace level and the session's request data at debug level; an exception
	 * while building the debug message is logged instead of thrown.
	 */
	private void logEntry(TransactionContext2 ctx, String callerName,
			String methodName, boolean store) {
		if (log.isTraceEnabled()) {
			String name = com.fenvetra.ee.agent.util.ThreadUtils.getThreadInfo(Thread
					.currentThread());

			log.trace(strings[30] + name);
		}
		TransactionContext tctx = ctx.getSession().getRequestData();
		try {
			if (tctx != null) {
				log.debug(strings[28] + tctx
						+ strings[29] + callerName + ""
						+ methodName + strings[25] + strings[26]
						+ store + strings[9] + ctx.getSession());
			}
		} catch (Exception e) {
			log.debug(strings[27], e);
		}
	}

	/**
	 * Does nothing unless the session has a current exit call; then it clears that call and, with
	 * snapshotting on, the snapshot's exit call too.
	 */
	protected void clearSnapshotState(com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4 session) {
		if (session != null && session.getCurrentExitCall() != null) {
			session.setCurrentExitCall((ExitCall) null);
			if (session.isSnapshotEnabled()) {
				SnapshotRequest snapshot = session.getSnapshot();
				if (snapshot != null) {
					snapshot.clearExitCall();
				}
			}
		}
	}

	public int getPriority() {
		return 9900;
	}

	/**
	 * Autoboxing goes through Byte.valueOf, which returns cached instances for every byte value.
	 */
	public static Byte toByteObject(byte b) {
		return b;
	}
	
	/**
	 * Returns true when the request context has no affinity; doMethodBegin purges contexts for
	 * which this returns false. Overrides may also use the entry point index.
	 */
	public boolean hasNoAffinity(TransactionContext3 requestCtx, int epi) {
		return (requestCtx.getAffinity() == null);
	}
	
	
	/**
	 * Input of exactly one character has that character XORed with a fixed key; input of any other
	 * length passes through unchanged.
	 */
	private static char[] toCharArray2(String s){
		char[] c = s.toCharArray();
		if(c.length== 1)
			c[0] ^= (char) 101;
		return c;
	}
	
	/**
	 * Rewrites the array in place, XORing each character with one of five keys chosen by its index
	 * modulo 5, and interns the result so that equal strings share one instance.
	 */
	private static String decodeString(final char[] chars){
		int length = chars.length;
		for (int index = 0; length > index; index++) {
			switch (index % 5) {
			case 0:
				chars[index] = (char) (40 ^ chars[index]);
				break;
			case 1:
				chars[index] = (char) (45 ^ chars[index]);
				break;
			case 2:
				chars[index] = (char) (60 ^ chars[index]);
				break;
			case 3:
				chars[index] = (char) (30 ^ chars[index]);
				break;
			default:
				chars[index] = (char) (101 ^ chars[index]);
				break;
			}
		}
		return new String(chars).intern();
	}

	/**
	 * Message fragments for this class's log calls, built once at class initialisation; the code
	 * indexes into this array, so its order must be kept.
	 */
	private static final String[] strings = new String[] {
		decodeString(toCharArray2("")),
		decodeString(toCharArray2("")),
		decodeString(toCharArray2("")),
		decodeString(toCharArray2("")),
		decodeString(toCharArray2("")),
		decodeString(toCharArray2("")),
		decodeString(toCharArray2("")),
		decodeString(toCharArray2("")),
		decodeString(toCharArray2("")),
		decodeString(toCharArray2("")),
		decodeString(toCharArray2("")),
		decodeString(toCharArray2("")),
		decodeString(toCharArray2("")),
		decodeString(toCharArray2("")),
		decodeString(toCharArray2("")),
		decodeString(toCharArray2("")),
		decodeString(toCharArray2("")),
		decodeString(toCharArray2("")),
		decodeString(toCharArray2("")),
		decodeString(toCharArray2("")),
		decodeString(toCharArray2("")),
		decodeString(toCharArray2("")),
		decodeString(toCharArray2("")),
		decodeString(toCharArray2("")),
		decodeString(toCharArray2("")),
		decodeString(toCharArray2("")),
		decodeString(toCharArray2("")),
		decodeString(toCharArray2("")),
		decodeString(toCharArray2("")),
		decodeString(toCharArray2("")),
		decodeString(toCharArray2("")),
		decodeString(toCharArray2("")),
		decodeString(toCharArray2("")),
		decodeString(toCharArray2("")),
		decodeString(toCharArray2("")),
		decodeString(toCharArray2("")),
		decodeString(toCharArray2("")),
		decodeString(toCharArray2("")),
		decodeString(toCharArray2("")),
		decodeString(toCharArray2(""))
	};

	/**
	 * Marked volatile so that a value set through applyConfiguration is visible to other threads
	 * that read the field.
	 */
	private volatile com.fenvetra.ee.rest.controller.request.TransactionSettings settings;

	/** Takes the transaction settings in force for the calls this interceptor begins. */
	protected void applyConfiguration(com.fenvetra.ee.rest.controller.request.TransactionSettings settings) {
		this.settings = settings;
	}
}
