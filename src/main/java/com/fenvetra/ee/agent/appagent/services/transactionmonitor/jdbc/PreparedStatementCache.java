/*
 * Tracks, per JDBC statement object, its SQL text, the bind values set on it and a
 * SqlStatementStats record of batched work. The constructor picks the backing maps:
 * eviction-bounded maps when the flag is false, or identity-keyed caches with a scheduled
 * BatchFlushTask and a registered CacheReporter when it is true. put must record a statement's SQL
 * before setBindValue or flushBatch do anything, since both look that SQL up first; addBatch and
 * flushBatch then feed the stats that getBatch hands back. remove, removeBatch, clear and reset
 * drop entries, and reset also cancels the scheduled task.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.CacheBuilder;
import com.fenvetra.ee.agent.util.ConcurrentCache;
import com.fenvetra.ee.agent.util.LruMap;
import com.fenvetra.ee.util.collections.ConcurrentReferenceHashMap;
import com.fenvetra.ee.util.collections.ReferenceCache;
import com.fenvetra.ee.util.collections.SizedCache;
import com.fenvetra.ee.util.collections.bounded.BoundedPolicy;
import com.fenvetra.ee.util.spi.ConfigurationChangeEvent;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.sql.SqlTokenizer;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.EnumSet;
import java.util.Map;

class PreparedStatementCache {
   private static Logger logger;
   /**
    * Cap on how many overflow messages one cache instance writes to the log.
    */
   public static final int limit = 5;
   private final Map<Object, String> sqlByStatement;
   private final boolean enabled;
   /**
    * Used here only as a counter that throttles overflow logging.
    */
   private final ConfigurationChangeEvent throttle = new ConfigurationChangeEvent();
   private final ScheduledTask scheduledTask;
   /**
    * Set when put refuses an entry for being over size; only clear resets it.
    */
   private boolean overflowed;
   private Map<Object, Object[]> bindValues;
   private final Map<Object, SqlStatementStats> batches;
   private static final String[] strings = new String[]{decodeString(toXorChars("")), decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")), decodeString(toXorChars("")),
         decodeString(toXorChars("")), decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")), decodeString(toXorChars("")),
         decodeString(toXorChars("")), decodeString(toXorChars("")),
         decodeString(toXorChars("")), decodeString(toXorChars("")),
         decodeString(toXorChars("")), decodeString(toXorChars("")),
         decodeString(toXorChars("")), decodeString(toXorChars("")),
         decodeString(toXorChars("")), decodeString(toXorChars("")),
         decodeString(toXorChars("")), decodeString(toXorChars(""))};

   static {
      logger = Logger.getLogger(decodeString(toXorChars("")));
   }

   /**
    * When the flag is false all maps hold twice SnapshotManager2.defaultCacheSize entries with
    * eviction, and the SQL map becomes a ConcurrentCache over a 200-entry SizedCache if bounded
    * caching is on; no flush task or reporter is set up.
    */
   PreparedStatementCache(boolean enabled) {
      this.enabled = enabled;
      if (!enabled) {
         if (TransactionMonitorAgentService.getTransactionMonitor().isBoundedCacheEnabled()) {
            this.sqlByStatement = new ConcurrentCache(new SizedCache(200), SnapshotManager2.defaultCacheSize * 2, BoundedPolicy.EVICTION, strings[10], strings[11]);
         } else {
            this.sqlByStatement = new LruMap(SnapshotManager2.defaultCacheSize * 2, BoundedPolicy.EVICTION, strings[10], strings[11]);
         }

         this.bindValues = new LruMap(SnapshotManager2.defaultCacheSize * 2, BoundedPolicy.EVICTION, strings[10], strings[9]);
         this.batches = new LruMap(SnapshotManager2.defaultCacheSize * 2, BoundedPolicy.EVICTION, strings[10], strings[8]);
         this.scheduledTask = null;
      } else {
         // Capacity is twice the monitor's cache size while put checks the unscaled size, e.g. a
         // cache size of 100 gives capacity 200 but put refuses new entries once size exceeds 100.
         // IDENTITY_COMPARISONS is requested for all three maps, so statements are matched by
         // reference.
         int capacity = TransactionMonitorAgentService.getTransactionMonitor().getCacheSize() * 2;
         this.sqlByStatement = (new CacheBuilder()).withOptions(EnumSet.of(ConcurrentReferenceHashMap.Option.IDENTITY_COMPARISONS)).withCapacity(capacity).withName(strings[10]).withDescription(strings[11]).build();
         this.bindValues = (new CacheBuilder()).withOptions(EnumSet.of(ConcurrentReferenceHashMap.Option.IDENTITY_COMPARISONS)).withCapacity(capacity).withName(strings[10]).withDescription(strings[9]).build();
         this.batches = (new CacheBuilder()).withOptions(EnumSet.of(ConcurrentReferenceHashMap.Option.IDENTITY_COMPARISONS)).withCapacity(capacity).withName(strings[10]).withDescription(strings[8]).build();
         // Both timing arguments are 5 seconds; the returned handle is kept so reset can cancel
         // the task.
         this.scheduledTask = AgentConfiguration.getScheduler().schedule(new BatchFlushTask(this), 5L, 5L, AgentTimeUnit.SECONDS);
         this.register();
      }

   }

   public boolean isOverflowed() {
      return this.overflowed;
   }

   void clear() {
      this.sqlByStatement.clear();
      this.bindValues.clear();
      this.batches.clear();
      this.overflowed = false;
   }

   private int maxSize() {
      return this.enabled ? TransactionMonitorAgentService.getTransactionMonitor().getCacheSize() : SnapshotManager2.defaultCacheSize;
   }

   int size() {
      // The cast assumes the builder returned a ReferenceCache; with the flag false the plain map
      // size is used.
      return this.enabled ? ((ReferenceCache)(Object)this.sqlByStatement).getSize() : this.sqlByStatement.size();
   }

   void put(Object statement, String sql) {
      // The check runs before inserting, so the map can reach maxSize + 1 entries; once past that
      // no statement is stored or updated, and only the overflow flag and the log record it.
      if (this.size() > this.maxSize()) {
         this.logOverflow();
      } else {
         this.sqlByStatement.put(statement, sql);
         if (logger.isTraceEnabled()) {
            logger.trace(strings[20] + sql + strings[1] + strings[19] + System.identityHashCode(statement) + strings[17]);
         }

      }
   }

   private void logOverflow() {
      int mode = AgentFlags.traceMode;
      this.overflowed = true;

      // only the first few overflows are logged
      if (this.throttle.getCount() < limit && this.throttle.incrementAndGet() <= limit) {
         String prefix = this.enabled ? strings[6] : strings[4];
         TransactionContext4 context = TransactionMonitorAgentService.getTransactionMonitor().getCurrentContext();
         // In mode 0 exactly one message is written: with the transaction context if one exists,
         // else the correlation variant if a correlation context exists, else the plain one; other
         // modes can write several.
         if (context != null) {
            logger.info(prefix + strings[5] + context);
            if (mode == 0) {
               return;
            }
         }

         if (TransactionMonitorAgentService.getTransactionMonitor().getCorrelationContext() != null) {
            logger.info(prefix + strings[3] + context);
            if (mode == 0) {
               return;
            }
         }

         logger.info(prefix + strings[7]);
      }
   }

   void remove(Object statement) {
      // The removed SQL is used only for the trace line and is null for a statement that was never
      // put.
      String sql = this.sqlByStatement.remove(statement);
      if (logger.isTraceEnabled()) {
         logger.trace(strings[14] + System.identityHashCode(statement) + strings[1] + strings[12] + sql + strings[13]);
      }

      this.bindValues.remove(statement);
      this.batches.remove(statement);
   }

   String get(Object statement) {
      String sql = this.sqlByStatement.get(statement);
      if (logger.isTraceEnabled()) {
         logger.trace(strings[24] + sql + strings[1] + strings[0] + System.identityHashCode(statement) + strings[13]);
      }

      return sql;
   }

   /**
    * Ignored unless put recorded SQL for the statement. The array is sized by
    * SqlParser.countParameters and the 1-based JDBC index maps to slot index-1; with two
    * placeholders, index 3 gives slot 2 and is dropped, as is any index below 1. A null index
    * fails on unboxing.
    */
   void setBindValue(Object statement, Integer index, Object value) {
      String sql = this.sqlByStatement.get(statement);
      if (sql != null) {
         Object[] values = this.bindValues.get(statement);
         if (null == values) {
            values = new Object[SqlParser.countParameters(sql)];
            this.bindValues.put(statement, values);
         }

         int ndx = index - 1;
         if (ndx >= 0) {
            if (ndx >= values.length) {
               return;
            }

            values[ndx] = value;
            if (logger.isTraceEnabled()) {
               logger.trace(strings[21] + System.identityHashCode(statement) + strings[1] + strings[22] + StringUtils.arrayToString(values) + strings[17]);
            }
         }
      }

   }

   Object[] getBindValues(Object statement) {
      return this.bindValues.get(statement);
   }

   /**
    * Creates and stores a record with the given flag if none exists; in mode 0 a new record is
    * returned without the threshold check. Once its stat, execution or batch count reaches
    * SnapshotManager2.overflowThreshold, the update count is raised and null returned, so callers
    * record nothing.
    */
   private SqlStatementStats getOrCreateBatch(Object statement, boolean create) {
      SqlStatementStats b = this.batches.get(statement);
      if (b == null) {
         b = new SqlStatementStats(create);
         this.batches.put(statement, b);
         if (AgentFlags.traceMode == 0) {
            return b;
         }
      }

      if (b.getStatCount() >= SnapshotManager2.overflowThreshold || b.getExecutionCount() >= SnapshotManager2.overflowThreshold || b.getBatchCount() >= SnapshotManager2.overflowThreshold) {
         b.incrementUpdateCount();
         return null;
      }

      return b;
   }

   void addBatch(Object statement, String sql) {
      SqlStatementStats batch = this.getOrCreateBatch(statement, true);
      if (batch == null) {
         return;
      }

      // Without raw SQL the text is normalized through SqlTokenizer and counted as an execution;
      // with raw SQL it is recorded as given and the execution count is left alone.
      if (!JdbcMonitorConfig.isRawSqlEnabled()) {
         sql = (new SqlTokenizer(sql)).getSql();
         batch.incrementExecutionCount();
      }

      batch.recordUsage(sql);
      if (logger.isTraceEnabled()) {
         logger.trace(strings[16] + sql + strings[1] + strings[23] + System.identityHashCode(statement) + strings[17]);
      }

   }

   /**
    * Turns the statement's current bind values into one batch entry; nothing happens unless its
    * SQL was put and its stats are under the threshold.
    */
   void flushBatch(Object statement) {
      int mode = AgentFlags.traceMode;
      String sql = this.sqlByStatement.get(statement);
      if (sql == null) {
         return;
      }

      SqlStatementStats batch = this.getOrCreateBatch(statement, false);
      if (batch == null) {
         return;
      }

      Object[] values = this.bindValues.get(statement);
      // In mode 0 every slot is copied and cleared so the next round starts empty; in other modes
      // only the first slot is copied and cleared before the loop stops, and the SQL usage is also
      // recorded.
      if (null != values) {
         Object[] copy = new Object[values.length];

         for(int i = 0; i < values.length; ++i) {
            copy[i] = values[i];
            values[i] = null;
            if (mode != 0) {
               break;
            }
         }

         batch.addBatch(sql, copy);
         if (mode != 0) {
            batch.recordUsage(sql);
         }
      } else {
         // With no bind values set, only the SQL usage is counted.
         batch.recordUsage(sql);
      }

      if (logger.isTraceEnabled()) {
         logger.trace(strings[16] + sql + strings[18] + StringUtils.arrayToString(values) + strings[1] + strings[15] + System.identityHashCode(statement) + strings[17]);
      }

   }

   /**
    * Returns null for a statement with no stats; unlike getOrCreateBatch it never creates one.
    */
   SqlStatementStats getBatch(Object statement) {
      SqlStatementStats b = this.batches.get(statement);
      if (logger.isTraceEnabled()) {
         logger.trace(strings[2] + b + strings[1] + strings[0] + System.identityHashCode(statement) + "");
      }

      return b;
   }

   /**
    * Keeps the SQL entry, so the statement can be batched again without another put.
    */
   void removeBatch(Object statement) {
      this.batches.remove(statement);
      this.removeBindValues(statement);
   }

   void removeBindValues(Object statement) {
      this.bindValues.remove(statement);
   }

   /**
    * Only caches built with the flag true have a task to cancel.
    */
   void reset() {
      this.clear();
      if (this.scheduledTask != null) {
         this.scheduledTask.cancel(false);
      }

   }

   private void register() {
      // Called only from the constructor's flag-true branch, so only those caches have a reporter.
      TransactionMonitorAgentService.getTransactionMonitor().registerReporter(new CacheReporter(this.sqlByStatement, this.batches, this.bindValues));
   }

   /**
    * Exposes the backing map itself; entries added through it skip put's size check.
    */
   static Map sqlMap(PreparedStatementCache cache) {
      return cache.sqlByStatement;
   }

   static Map bindValueMap(PreparedStatementCache cache) {
      return cache.bindValues;
   }

   static Map batchMap(PreparedStatementCache cache) {
      return cache.batches;
   }

   private static char[] toXorChars(String param) {
      char[] chars = param.toCharArray();
      if (chars.length == 1) {
         chars[0] = (char)(chars[0] ^ 27);
      }

      return chars;
   }

   // XOR-decodes an obfuscated string constant
   private static String decodeString(char[] chars) {
      int length = chars.length;

      for(int i = 0; i < length; ++i) {
         chars[i] = (char)(chars[i] ^ (new int[]{65, 88, 58, 91, 27})[i % (new int[]{65, 88, 58, 91, 27}).length]);
      }

      return (new String(chars)).intern();
   }
}
