/*
 * Lets the thread running a method on a forked object join the transaction that forked it. On
 * method begin it looks up the ForkTraceContext for the intercepted object. If a transaction is
 * already current on this thread, its tracked handle is invalidated and its pending exit call is
 * cleared. It then begins a continuing transaction from the context's token, links the new context
 * to the parent transaction, and records the new context's last exit point as a CUSTOM_ASYNC exit
 * call on the parent. onMethodEndTracked acts only on a non-null handle, either removing the
 * current thread from the transaction or ending the continuing transaction.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.appdynamics.apm.appagent.api.AgentDelegate;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractInterceptor;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;

@Deprecated
public class ContinuingForkInterceptor extends AbstractInterceptor
{
    private static final Logger logger;
    public static final String displayName;
    public static final String description;
    private static final String[] encodedStrings;
    private static final int interceptorId;

    static               {
              // Eight message fragments, indexed 0 to 7, used only by the debug and log calls in
              // the begin and end callbacks.
              String[] strings = new String[8];

              description        = xorDecode (toXorChars (""));
              displayName        = xorDecode (toXorChars (""));
              strings[0]         = xorDecode (toXorChars (""));
              strings[1]         = xorDecode (toXorChars (""));
              strings[2]         = xorDecode (toXorChars (""));
              strings[3]         = xorDecode (toXorChars (""));
              strings[4]         = xorDecode (toXorChars (""));
              strings[5]         = xorDecode (toXorChars (""));
              strings[6]         = xorDecode (toXorChars (""));
              strings[7]         = xorDecode (toXorChars (""));
              encodedStrings = strings;
              logger             = Logger.getLogger (xorDecode (toXorChars (""))); 
              // The id is the ordinal of the ForkingThreadRunTrackerInterceptor entry in the fast
              // interceptor registry, so reordering that enum changes the value this class
              // reports.
              interceptorId = FastInterceptorClassRegistry.Id.ForkingThreadRunTrackerInterceptor.ordinal();
    }

    /**
     * Returns the handle from beginContinuingTransactionAndAddCurrentThread, or null when there is
     * no fork context or no transaction was begun; onMethodEndTracked does nothing for a null
     * handle.
     */
    public Object onMethodBeginTracked(Object objectIntercepted, String className, String methodName, Object[] paramValues, int schema) {
        ForkTraceContext traceContext = TransactionMonitorAgentService.getTransactionMonitor().getForkTraceContext(objectIntercepted);

        // Without a fork trace context there is no transaction token to continue from, so the call
        // is ignored.
        if (traceContext == null) {
            return null;
        }

        String txnHandle = null;
        TransactionContext4 tc = TransactionMonitorAgentService.getTransactionMonitor().getCurrentTransactionContext();

        if (logger.isDebugEnabled()) {
            logger.debug(encodedStrings[6] + className + "" + methodName + encodedStrings[5] + tc + encodedStrings[7] + traceContext.getTransactionToken());
        }

        // A transaction already current on this thread is set aside before continuing: its tracked
        // handle is marked invalid and its exit call and snapshot request are dropped.
        if (tc != null) {
            if (logger.isDebugEnabled()) {
                logger.debug(encodedStrings[4] + objectIntercepted.getClass().getName());
            }
            if (traceContext.getTrackedHandle() != null) {
                traceContext.getTrackedHandle().setValid(false);
            }
            clearTransactionState(tc);
            // When interceptorFlowFlag is 0 the method stops here and returns null, so a thread
            // that already had a transaction does not join the forked one.
            if (AgentFlags.interceptorFlowFlag == 0) {
                return txnHandle;
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug(encodedStrings[3] + traceContext);
        }

        // The second argument is passed as null; a null result means nothing was begun, and the
        // method returns null.
        txnHandle = AgentDelegate.getTransactionDemarcator().beginContinuingTransactionAndAddCurrentThread(traceContext.getTransactionToken(), null);

        if (txnHandle != null) {
            // The context is read again after the begin call, so the context now current on this
            // thread is the one linked to the parent.
            tc = TransactionMonitorAgentService.getTransactionMonitor().getCurrentTransactionContext();
            if (tc != null) {
                tc.setParentTransaction(traceContext.getParentTransaction());
                List entities = tc.getExitPointEntries();
                // Uses the last exit point entry, so the list must be non-empty here; an empty
                // list makes get(-1) throw IndexOutOfBoundsException.
                ExitPointEntry entry = (ExitPointEntry) entities.get(entities.size() - 1);
                String exitPointUuid = entry.getId();
                TransactionExitPointType exitPointType = TransactionExitPointType.CUSTOM_ASYNC;

                TransactionMonitorAgentService.getTransactionMonitor().getExitCallCorrelator().correlate(exitPointUuid, entities, exitPointType);
                // The exit call is recorded on the parent's tracker against the parent's own exit
                // point list, so the parent sees this async hop among its exit calls.
                traceContext.getParentTransaction().getExitCallTracker().recordExitCall(tc, exitPointUuid, 
                    exitPointType, 
                    exitPointType.name(), traceContext.getParentTransaction().getExitPointEntries(), 
                    true, 0, false, false, null, false);
            }
        }
        return txnHandle;
    }

    /**
     * The snapshot request is discarded only when an exit call was set and a snapshot exists; a
     * context with no exit call keeps its snapshot untouched.
     */
    private void clearTransactionState(TransactionContext4 tc) {
        if (tc.getExitCall() != null) {
            tc.setExitCall((ExitCall)null);
            if (tc.hasSnapshot()) {
                SnapshotRequest snapshotRequest = tc.getSnapshotRequest();
                if (snapshotRequest != null) {
                    snapshotRequest.discard();
                }
            }
        }
    }

    /**
     * A Boolean handle removes the current thread from the transaction named by its string form.
     * With interceptorFlowFlag at 0 that is all it does; otherwise, and for every other non-null
     * handle, the continuing transaction is ended.
     */
    public void onMethodEndTracked(Object txnHandle, Object objectIntercepted, String className, String methodName, Object[] params, Throwable thrownException, Object markerFromOnMethodBegin, int schema) {
        if (txnHandle != null)
        {
            if ((txnHandle instanceof Boolean)) { 
                if (logger.isDebugEnabled()) {
                    logger.debug(encodedStrings[2] + txnHandle);
                }
                AgentDelegate.getTransactionDemarcator().removeCurrentThreadFromTransaction(txnHandle.toString(), thrownException);

                logger.debug(encodedStrings[1]);
                if (AgentFlags.interceptorFlowFlag == 0) {
                    return;
                }
            }
            AgentDelegate.getTransactionDemarcator().endContinuingTransactionAndRemoveCurrentThread();

            logger.debug(encodedStrings[0]);
        }
    }

    public int getInterceptorId()
    {
        return interceptorId;
    }

    public String getName() {
        return displayName;
    }

    public String getDescription() {
        return description;
    }

    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    public int getPriority() {
        return 9700;
    }

    // Single-character constants get an extra XOR before the main decoding pass.
    private static char[] toXorChars(String paramString) { char[] paramString2 = paramString.toCharArray();
    
    // Only a one-character input gets this extra XOR; longer inputs are returned as a plain copy,
    // which xorDecode then changes in place.
    if (paramString2.length == 1) {
      paramString2[0]       = ((char)(paramString2[0] ^ ','));
    }
    return paramString2;
  }
  
  // XOR-decodes an obfuscated string constant with a five-value rotating key.
  private static String xorDecode(char      [] key) { int i      = key.length;
    // Each position's mask comes from its index modulo 5; for example index 7 gives 7 % 5 = 2, so
    // mask 20 is used.
    for (int  offset = 0; i > offset; offset++) {
      int mask;
      switch (offset % 5) {
        case 0:
          mask = 127;
          break;
        case 1:
          mask = 37;
          break;
        case 2:
          mask = 20;
          break;
        case 3:
          mask = 53;
          break;
        default:
          mask = 44;
          break;
      }
      key[offset]       = ((char)(key[offset] ^ mask));
    }
    // Interning returns the canonical String instance, so equal decoded constants share one
    // object.
    return new String(key).intern();
  }
  
}
