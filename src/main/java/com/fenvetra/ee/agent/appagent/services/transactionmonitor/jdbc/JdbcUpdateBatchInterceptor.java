/*
 * Intercepts JDBC batch-update calls on Statement objects for the transaction monitor and fills a
 * snapshot exit call with what was batched. On method end it reads the current exit call before
 * delegating to BaseJdbcInterceptor, and records the end through JdbcInterceptors only when that
 * exit call was triggered by this interception. captureExit pulls the per-statement
 * SqlStatementStats from JdbcInterceptors and writes detail text, bind variables and counts into
 * the SnapshotExitCall. AgentFlags.snapshotMode decides whether it stops at the first branch that
 * matches (mode 0) or runs on through later branches, which can overwrite the detail string.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.BoxedInt;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

public class JdbcUpdateBatchInterceptor extends BaseJdbcInterceptor {
   private static final String[] strings = new String[]{decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars(""))};
   private static final Logger logger;
   private static final int interceptorId;
   /**
    * Read once per instance from the static logger, so a later change of log level does not reach
    * interceptors that already exist.
    */
   private final boolean traceEnabled = logger.isTraceEnabled();
   private static final String name;
   private static final String label;
   private static final String description;
   private static NameValuePair[] properties;

   @Override
   public void onMethodEndTracked(Object calledObject, Object interceptionContext, String sql, String signature, Object[] arguments, Throwable thrown, Object returnValue, int lineNumber) {
      // Taken before delegating to the base class; the check below uses this value, not whatever
      // exit call is current after the base handling has run.
      ExitCall exitCall = TransactionMonitorAgentService.getTransactionMonitor().getCurrentExitCall();
      super.onMethodEndTracked(calledObject, interceptionContext, sql, signature, arguments, thrown, returnValue, lineNumber);
      // Only an exit call triggered by this interception context has its end recorded; every other
      // call just gets the base handling.
      if (exitCall != null && exitCall.isTriggeredBy(interceptionContext)) {
         JdbcInterceptors.recordEnd(interceptionContext);
      }

   }

   @Override
   public int getInterceptorId() {
      return interceptorId;
   }

   @Override
   protected Connection getStatementConnection(Object obj, Object[] args, Object retValue) throws SQLException {
      // The intercepted object must be a java.sql.Statement; any other type causes a
      // ClassCastException here.
      return ((Statement)obj).getConnection();
   }

   @Override
   protected void captureExit(ExitCall exitCall, Object obj, String target, String method, Object[] args, Throwable t, Object result, SnapshotExitCall temp) {
      int mode = AgentFlags.snapshotMode;
      TransactionContext4 context = TransactionMonitorAgentService.getTransactionMonitor().getCurrentContext();
      // Nothing is captured without a current context, or when neither the context's snapshot flag
      // nor SnapshotManager2.snapshotAllowed is set.
      if (context != null && (context.isSnapshotEnabled() || SnapshotManager2.snapshotAllowed)) {
         temp.setProperties(properties);
         SqlStatementStats jdbcStats = JdbcInterceptors.getContext(obj);
         // With no stats tracked, a resolved name becomes the prefixed detail in mode 0; in any
         // other mode, or when no name resolves, the detail ends as the fixed text in strings[2].
         // The method returns in every case.
         if (jdbcStats == null) {
            String detail = JdbcInterceptors.resolveName(obj, target);
            if (detail != null) {
               temp.setDetailString(strings[0] + detail);
               if (mode == 0) {
                  return;
               }
            }

            temp.setDetailString(strings[2]);
            return;
         }

         // Enabled stats are formatted into the detail first, and in mode 0 that is the whole
         // result.
         if (jdbcStats.isEnabled()) {
            DetailFormatter.appendStats(temp, jdbcStats);
            if (mode == 0) {
               return;
            }
         }

         // With raw SQL on, recorded batches (last SQL plus every batch's bind values) come first;
         // in mode 0 the labelled stats dump is written only when there are no batches, while
         // other modes run both and the dump overwrites the detail.
         if (JdbcMonitorConfig.isRawSqlEnabled()) {
            List batches = jdbcStats.getBatches();
            details: {
               if (null != batches && batches.size() > 0) {
                  temp.setDetailString(jdbcStats.getLastSql());
                  temp.addBindVariables(jdbcStats.getBatches());
                  temp.setQueryDroppedCount(jdbcStats.getUpdateCount());
                  temp.setPreparedStmtBatch(true);
                  if (mode == 0) {
                     break details;
                  }
               }

               Map stats = jdbcStats.getStats();
               if (null != stats && !stats.isEmpty()) {
                  StringBuilder sb = new StringBuilder();
                  sb.append(strings[1]).append("\n");
                  DetailFormatter.appendMap(stats, sb);
                  temp.setDetailString(sb.toString());
                  temp.setQueryDroppedCount(jdbcStats.getUpdateCount());
                  temp.setPreparedStmtBatch(true);
               }
            }

            // In mode 0 the raw-SQL path ends here even if it set nothing; other modes go on to
            // the generic branches below.
            if (mode == 0) {
               return;
            }
         }

         // The first key of the stats map is taken as the SQL text and its BoxedInt value as the
         // addBatch count, so which entry wins depends on the map's iteration order.
         Map stats = jdbcStats.getStats();
         if (null != stats && !stats.isEmpty()) {
            String sql = (String)stats.keySet().iterator().next();
            temp.setDetailString(sql);
            temp.setAddBatchCountForPS(((BoxedInt)stats.get(sql)).getValue());
            temp.setQueryDroppedCount(jdbcStats.getUpdateCount());
            temp.setPreparedStmtBatch(true);
            if (mode == 0) {
               return;
            }
         }

         // Repeats the batch capture without the raw-SQL check; in non-zero modes it runs after
         // the stats branch and replaces its detail when batches exist.
         List batches = jdbcStats.getBatches();
         if (null != batches && batches.size() > 0) {
            temp.setDetailString(jdbcStats.getLastSql());
            temp.addBindVariables(jdbcStats.getBatches());
            temp.setQueryDroppedCount(jdbcStats.getUpdateCount());
            temp.setPreparedStmtBatch(true);
         }
      }
   }

   @Override
   public String getName() {
      return name;
   }

   @Override
   public String getDescription() {
      return description;
   }

   private static char[] toXorChars(String param) {
      char[] chars = param.toCharArray();
      // A one-character input is XORed with a fixed value before the shared decoding step; empty
      // or longer inputs pass through unchanged.
      if (chars.length == 1) {
         chars[0] = (char)(chars[0] ^ 54);
      }

      return chars;
   }

   // XOR-decodes an obfuscated string constant
   private static String decodeString(char[] chars) {
      int length = chars.length;

      for(int i = 0; i < length; ++i) {
         chars[i] = (char)(chars[i] ^ (new int[]{20, 92, 78, 53, 54})[i % (new int[]{20, 92, 78, 53, 54}).length]);
      }

      return (new String(chars)).intern();
   }

   static {
      name = decodeString(toXorChars(""));
      label = decodeString(toXorChars(""));
      description = decodeString(toXorChars(""));
      logger = Logger.getLogger(decodeString(toXorChars("")));
      // The id is the enum position in FastInterceptorClassRegistry.Id, so reordering that enum
      // changes it.
      interceptorId = FastInterceptorClassRegistry.Id.JDBCUpdateBatchInteceptor.ordinal();
      // Every exit call this interceptor captures gets this same single name/value property.
      properties = new NameValuePair[]{new NameValuePair(strings[4], strings[3])};
   }
}
