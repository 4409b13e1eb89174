/*
 * Scans in-flight transactions for ones that have crossed their slow threshold and starts a
 * snapshot for the one it finds. Each run call checks that the agent is enabled and that the
 * slow-request counter is not saturated, then walks the shared map of transactions to thread
 * timers, skips disabled, excluded, already-snapshotted or rate-limited ones, computes each
 * duration and asks the transaction monitor's threshold checker for a verdict. The first slow
 * transaction is labelled and handed to reportSlowTransaction, which gets a permit from the
 * counter, starts the snapshot and collects HTTP data. When JmxConfig is enabled, timing and count
 * statistics accumulate across calls and are logged and reset once enough time has passed.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.jmxservice.JmxConfig;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotRequest;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNodeKey;
import com.fenvetra.ee.agent.appagent.services.snapshot.hspot.HotspotManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ThresholdCompareResult;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ThresholdEvaluation;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TypedRequestCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpSnapshotCollector;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.javaspecific.BoundedMap;
import com.fenvetra.ee.util.javaspecific.CleanupHook;
import com.fenvetra.ee.util.javaspecific.MapIterator;
import com.fenvetra.util.org.apache.log4j.Logger;

public class SlowTransactionChecker implements CleanupHook {
   private static Logger logger;
   /**
    * Added to the slow threshold to form the upper bound of the window isSlow accepts.
    */
   private static final int THRESHOLD_MARGIN = 1000;
   private static final int SAMPLE_LIMIT = 200;
   /**
    * Supplied by the caller and read here only through iteration and get.
    */
   private BoundedMap<TransactionContext4, ThreadTimer> activeTransactions;
   private IConfigurationChannel configChannel;
   /**
    * Slow-request counter that decides saturation, per-transaction limits and snapshot permits.
    */
   private TypedRequestCounter filter;
   /**
    * Set when the counter is saturated; read by the scan loop, which stops once it becomes true.
    */
   private boolean skipped = false;
   private final SnapshotService snapshotService;
   /**
    * These counters and times are updated only while JmxConfig is enabled and are reset together
    * after each periodic report.
    */
   private long runCount = 0;
   private long elapsedTime = 0;
   private long checkCount = 0;
   private long startTime = 0;
   private long lastReportTime = Clock.now();
   private long slowCount = 0;
   /**
    * Log text fragments; index 0 is the failure warning, 7 and 8 build the debug line, and the
    * rest label the periodic statistics report.
    */
   private static final String[] messages = new String[]{decryptString(toXorChars("")), decryptString(toXorChars("")), decryptString(toXorChars("")), decryptString(toXorChars("")), decryptString(toXorChars("")), decryptString(toXorChars("")), decryptString(toXorChars("")), decryptString(toXorChars("")), decryptString(toXorChars(""))};

   static {
      logger = Logger.getLogger(decryptString(toXorChars("")));
   }

   public SlowTransactionChecker(BoundedMap<TransactionContext4, ThreadTimer> activeTransactions, IConfigurationChannel configChannel, SnapshotService snapshotService) {
      int flagCounter = AgentFlags.flagCounter;
      this.activeTransactions = activeTransactions;
      this.configChannel = configChannel;
      this.filter = TypedRequestCounter.getSlowCounter();
      this.snapshotService = snapshotService;
      // When AgentFlags.enabledFlag is nonzero, construction increments AgentFlags.flagCounter,
      // which the scan and report methods read.
      if (AgentFlags.enabledFlag != 0) {
         ++flagCounter;
         AgentFlags.flagCounter = flagCounter;
      }

   }

   public void run() {
      // Starts the timing for this call; an early return below skips the accumulation at the end,
      // so such calls count as runs but add no elapsed time.
      if (JmxConfig.enabled) {
         this.startTime = Clock.now();
         ++this.runCount;
      }

      if (!this.configChannel.isInitializedAndAgentEnabled()) {
         return;
      }

      try {
         // Refreshed on each call before scanning; when saturated, the call returns without
         // scanning.
         this.skipped = this.filter.isSaturated();
         if (this.skipped) {
            return;
         }

         this.checkSlowTransactions();
      } catch (Throwable e) {
         // Any Throwable from the scan is logged and swallowed, so the statistics block below
         // still runs.
         logger.warn(messages[0], e);
      }

      if (JmxConfig.enabled) {
         this.elapsedTime += Clock.now() - this.startTime;
         // Reports once the Clock.now() difference exceeds 300000; the per-check average is
         // guarded so a window with zero checks prints 0.0 instead of dividing by zero.
         if (Clock.now() - this.lastReportTime > 300000L) {
            this.lastReportTime = Clock.now();
            logger.info(messages[3] + this.runCount + messages[5] + this.elapsedTime + messages[1] + this.checkCount + messages[4] + this.elapsedTime * 1.0D / this.runCount + messages[2] + (this.checkCount > 0L ? this.elapsedTime * 1.0D / this.checkCount : 0.0D) + messages[6] + this.slowCount + "");
            // Resetting all four counters starts a fresh reporting window.
            this.runCount = 0L;
            this.elapsedTime = 0L;
            this.checkCount = 0L;
            this.slowCount = 0L;
         }
      }

   }

   /**
    * Reports at most one slow transaction per call: every path after a slow verdict breaks, and a
    * nonzero flagCounter ends the loop after the first entry. With flagCounter zero, each skip
    * test below moves on to the next transaction.
    */
   private void checkSlowTransactions() {
      int flags = AgentFlags.flagCounter;
      // An empty map returns early, so the hotspot manager and clock are read only when there is
      // something to check.
      if (!this.activeTransactions.isEmpty()) {
         boolean debugEnabled = logger.isDebugEnabled();
         long now = Clock.now();
         HotspotManager hotspotManager = this.snapshotService.getHotspotManager();
         MapIterator iterator = this.activeTransactions.iterator();

         while(iterator.hasNext()) {
            TransactionContext4 transaction = (TransactionContext4)iterator.next();
            if (JmxConfig.enabled) {
               ++this.checkCount;
            }

            // skipped can become true inside reportSlowTransaction, which ends the scan once the
            // counter saturates.
            if (this.skipped && flags == 0) {
               break;
            }

            // Transactions with no business transaction, or a disabled one, are passed over
            // without a threshold check.
            TransactionContext info = transaction.getBusinessTransaction();
            if (info != null && info.isEnabled()) {
               // Transactions whose business transaction id is excluded by the hotspot manager, or
               // which already have a snapshot, are not checked again.
               if (hotspotManager.isExcluded(info.getId()) && flags == 0 || transaction.hasSnapshot() && flags == 0) {
                  continue;
               }

               // An accepted deferred transaction bypasses the rate limit check
               filterChecks: {
                  // A late-correlating transaction that the transaction monitor reports as
                  // excluded by name and entry point type is skipped instead.
                  if (transaction.isLateCorrelating()) {
                     if (!TransactionMonitorAgentService.getTransactionMonitor().isTransactionExcluded(transaction.getName(), transaction.getEntryPointType())) {
                        break filterChecks;
                     }

                     if (flags == 0) {
                        continue;
                     }
                  }

                  // Rate-limited business transaction ids are skipped.
                  if (this.filter.isLimited(info.getId()) && flags == 0) {
                     continue;
                  }
               }

               ThreadTimer timer = this.activeTransactions.get(transaction);
               if (timer == null && flags == 0) {
                  continue;
               }

               // Duration is now minus the timer's start time minus its recorded elapsed value,
               // cast to int; for example now 10000, start 7000 and elapsed 500 give 2500. Zero or
               // negative durations are skipped.
               int duration = (int)(now - timer.getStartTime() - timer.getElapsedTime());
               if (duration <= 0 && flags == 0) {
                  continue;
               }

               // The verdict comes from the transaction monitor's threshold checker for this
               // business transaction and duration.
               ThresholdEvaluation evaluation = TransactionMonitorAgentService.getTransactionMonitor().getThresholdChecker().evaluate(info, duration);
               if (isSlow(evaluation, duration, info)) {
                  transaction.setSlow(true);
                  this.reportSlowTransaction(debugEnabled, transaction, timer.getContext(), info, duration, evaluation.getMessage());
                  // Without JMX statistics, or when no snapshot was started, the scan stops here;
                  // otherwise the slow count is incremented first.
                  if (!JmxConfig.enabled || !transaction.hasSnapshot()) {
                     break;
                  }

                  ++this.slowCount;
                  if (flags == 0) {
                     break;
                  }
               }
            }

            if (flags != 0) {
               break;
            }
         }

      }
   }

   /**
    * True only for a SLOW or EXTREMELY_SLOW verdict with the duration still below the slow
    * threshold plus 1000; with a threshold of 2000, a duration of 2500 qualifies but 3000 does
    * not, since 3000 < 3000 is false.
    */
   public static boolean isSlow(ThresholdEvaluation evaluation, int duration, TransactionContext info) {
      return (evaluation.getResult() == ThresholdCompareResult.Result.SLOW || evaluation.getResult() == ThresholdCompareResult.Result.EXTREMELY_SLOW) && duration < TransactionMonitorAgentService.getTransactionMonitor().getThresholdChecker().getThresholds(info).getSlowThreshold() + THRESHOLD_MARGIN;
   }

   /**
    * The label is set before asking for a permit, so it stays set if the counter refuses one, and
    * it is cleared when a permit is granted but no snapshot starts.
    */
   private void reportSlowTransaction(boolean debugEnabled, TransactionContext4 transaction, TransactionContext3 context, TransactionContext info, int duration, String message) {
      transaction.setLabel(message);
      if (this.filter.tryAcquire(info.getId())) {
         // The snapshot starts at the root node key of the call stack.
         TransactionMonitorAgentService.getTransactionMonitor().startSnapshot(transaction, RootNodeKey.ROOT_NODE);
         if (transaction.hasSnapshot()) {
            // Saturation is checked again after taking a permit, so the scan loop can stop early.
            this.skipped = this.filter.isSaturated();
            if (debugEnabled) {
               logger.debug(messages[8] + info.getName() + messages[7] + message);
            }

            SnapshotRequest request = transaction.getSnapshotRequest();
            // Marks the request active and records the duration that triggered it.
            request.setActive(true);
            request.setDuration(duration);
            // HTTP snapshot data is collected only when the transaction monitor does not report
            // recording as disabled.
            if (!TransactionMonitorAgentService.getTransactionMonitor().isRecordingDisabled()) {
               HttpSnapshotCollector.collect(transaction, context);
            }

            // With flagCounter zero, a successful snapshot returns here and keeps the label;
            // otherwise execution falls through and clears it.
            if (AgentFlags.flagCounter == 0) {
               return;
            }
         }

         transaction.setLabel((String)null);
      }

   }

   /**
    * A one-character value has that character XORed with 0x35; any other length is returned
    * unchanged as a new char array.
    */
   private static char[] toXorChars(String value) {
      char[] chars = value.toCharArray();
      if (chars.length == 1) {
         chars[0] = (char)(chars[0] ^ 0x35);
      }

      return chars;
   }

   /**
    * Each character is XORed with a key chosen by its index modulo 5, so index 8 uses 8 % 5 = 3
    * and key 118; the input array is overwritten in place and the result is interned.
    */
   private static String decryptString(char[] chars) {
      char[] result = chars;
      int length = chars.length;

      for(int index = 0; length > index; ++index) {
         chars = result;
         int position = index;
         char current = result[index];
         short key;
         switch(index % 5) {
         case 0:
            key = 31;
            break;
         case 1:
            key = 107;
            break;
         case 2:
            key = 100;
            break;
         case 3:
            key = 118;
            break;
         default:
            key = 53;
         }

         chars[position] = (char)(current ^ key);
      }

      return (new String(result)).intern();
   }
}
