/*
 * Builds and caches the list of snapshot data collectors for a transaction and hands it to a
 * snapshot record. collectTransactionItems assembles the list in a fixed order from the current
 * transaction config, the HTTP context, tracker data and the context's match points.
 * reportCollected stores that list on the context on first use and reuses it afterwards, and
 * reportCurrent feeds it the monitor's current HTTP context. A separate helper checks exit calls
 * against the snapshot manager's time and count thresholds.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TimedRecord;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.RequestSnapshotDataCollector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionReporter2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.BusinessTransactionConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.TransactionConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.ExitCallDetails;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TransactionDataCollector {
   private static final String loggerName = ""
  ;

   public static List<MatchPoint> collectTransactionItems(
           TransactionContext4 txContext,
           TransactionContext3 txContextHttpCollected,
           TransactionContext txRptContext) {
        boolean toc = AgentFlags.controlFlag;
        List items = null;
        try {
           // The list holds the request snapshot collector, then the timed record, then an exit
           // call reporter if there is one, then the match points; it is empty when there is no
           // current config and null when any step throws.
           items = new ArrayList<MatchPoint>();
           TransactionConfig txCfg = TransactionMonitorAgentService.getTransactionConfig().getCurrent();
           if (txCfg == null) {
              return items;
           }
           BusinessTransactionConfig btCfg = txCfg.getBTConfig(txRptContext.getName());
           // The default collector is used when no HTTP context was collected; otherwise one is
           // built from the business transaction's request data config and the HTTP request and
           // response.
           RequestSnapshotDataCollector requestSnapshotDataCollector = RequestSnapshotDataCollector.defaultInstance;

           if (null != txContextHttpCollected) {
              HttpRequestData httpRequestData = txContextHttpCollected.getHttpRequestData();
              requestSnapshotDataCollector = new RequestSnapshotDataCollector(TransactionMonitorAgentService.getTransactionMonitor(),
                      txContext, btCfg.getRequestDataConfig(), httpRequestData, txContextHttpCollected.getHttpResponse());
           }

           items.add(requestSnapshotDataCollector);
           items.add(buildRecord(txContext, txCfg));

           if (null != txContext) {
              // Add a reporter for web service exit call details when present
              com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext4 ts4 = txContext.getExitCallContext();
              if (null != ts4 && ts4 instanceof ExitCallDetails) {
                 items.add(new TransactionReporter2((ExitCallDetails) ts4));
              }
              for (Object matchPoint : txContext.getMatchPoints()) {
                 items.add((MatchPoint) matchPoint);
                 // With the control flag set, only the first match point is copied.
                 if (toc) {
                    break;
                 }
              }
           }
        } catch (Throwable t) {
           TransactionSnapshotBuilder.log.warn(loggerName, t);
           // Callers get null rather than a partial list, and reportCollected passes that null on
           // to the record.
           return null;
        }
        return items;
    }

    public static void reportCollected(TransactionContext4 txContext,
              TransactionContext3 txContextHttpCollected,
              TransactionContext txRptContext,
              SnapshotRecord record) {
       List<MatchPoint> items = txContext.getCachedMatchPoints();
       // Collects only when the context holds no cached list, so a later call reuses the first
       // list even if the HTTP context it was built from has changed.
       if (items == null) {
           items = collectTransactionItems(txContext,
                   txContextHttpCollected, txRptContext);
           txContext.setCachedMatchPoints(items); //cache the collected items on the context
       }
       record.setDataCollectors(items);
       record.setSnapshotSummary(txContext.getSnapshotData());
    }

    public static void reportCurrent(TransactionContext4 txContext, TransactionContext txRptContext, SnapshotRecord record) {
       // Uses the monitor's current HTTP context in place of one passed by the caller.
       reportCollected(txContext, TransactionMonitorAgentService.getTransactionMonitor().getCurrentHttpContext(), txRptContext, record);

    }

    private static TimedRecord buildRecord(TransactionContext4 txContext, TransactionConfig txConfig) {
       boolean toc = AgentFlags.controlFlag;
       // Example: trackers [null, m1] with the control flag set record nothing, because the loop
       // breaks after the first entry whether or not it was null; with the flag clear only m1 is
       // recorded.
       if (txContext.hasTrackers()) {
          Map[] m_e = txContext.getTrackers();
          for (Map context4Tracker : m_e) {
             // record each non-null tracker map against the context
             if (null != context4Tracker) {
               TransactionMonitorAgentService.getTransactionMonitor().getTrackerRecorder().record(txContext, context4Tracker);
             }
             if (toc) {
                break;
             }
          }
       }
       // The record is stamped with the current clock time and the config's timing settings after
       // the trackers are recorded.
       TimedRecord rtrn = new TimedRecord(Clock.currentTime(), txConfig.getTimingConfig());

       return rtrn;
    }

  // returns true if the exit call is below both the time and the count thresholds
   static boolean isUnderThreshold(SnapshotExitCall ec) {
      // Both comparisons are strict, so a call whose time equals the time threshold is not under
      // it, even with a count of one.
      return ec.getTimeTakenInMillis() < SnapshotManager2.exitCallTimeThreshold && ec.getCount() < SnapshotManager2.exitCallCountThreshold;
   }
}
