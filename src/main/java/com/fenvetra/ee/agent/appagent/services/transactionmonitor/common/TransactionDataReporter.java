/*
 * Collects metric values reported by many application threads and hands them to their
 * MetricAggregator from a scheduled background run, in one of two modes chosen from configuration.
 * In circular mode each value becomes a ReportTask offered to one of several bounded queues picked
 * round-robin, and run() drains the queues and calls report() on each task; an optional
 * thread-local mode recycles tasks through per-thread pools. In bucket mode values are added to
 * MetricBucket objects picked round-robin, run() drains them into scratch arrays and aggregates
 * each entry, and every 51st drain the share of adds that returned true decides whether more
 * buckets are created. The first enqueue call schedules this object, so nothing is drained before
 * a value arrives.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;



import com.fenvetra.ee.util.ConstantKeys;
import com.fenvetra.ee.util.spi.ConfigurationChangeEvent;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.AggregationDataReporter;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.ControlFlags;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * <p>The TransactionDataReporter receives metric data from multiple synchronous threads, queues it and
 * periodically hands it to the metric aggregators.</p>
 */
public class TransactionDataReporter implements com.fenvetra.ee.util.javaspecific.CleanupHook, AggregationDataReporter {

    static Logger log = Logger.getLogger(decodeXorString(encodeXorChars("")));

    /**
     * Names of the configuration properties read in the constructor and in resolveQueueType; each
     * setting falls back to a default when its property is absent.
     */
    private final static String queueTypeKey = decodeXorString(encodeXorChars(""));
    private final static String threadLocalKey = decodeXorString(encodeXorChars(""));
    private final static String bucketCapacityKey = decodeXorString(encodeXorChars(""));
    private final static String queueCapacityKey = decodeXorString(encodeXorChars(""));
    private final static String queueCountKey = decodeXorString(encodeXorChars(""));
    private static final String maxBucketsKey = decodeXorString(encodeXorChars(""));
    // Member Fields
    private final BackgroundTransactionDataReporterQueueType queueType;
    /**
     * Set only in circular mode; when true, tasks are pooled per thread and handed back to that
     * pool after reporting.
     */
    private boolean threadLocalMode;
    /**
     * Built only in circular mode, with queueCount queues.
     */
    private ArrayList<BlockingQueue<ReportTask>> queues;
    /**
     * Built only in bucket mode; volatile because growBuckets replaces the whole array from the
     * drain thread while reporting threads index into it.
     */
    private volatile MetricBucket[] buckets;
    /**
     * Number of queues or buckets, used as the round-robin modulus; growBuckets raises it after
     * installing a larger bucket array.
     */
    private volatile int queueCount;
    private volatile int roundRobinIndex;
    /**
     * Read without locking on each enqueue; start() re-tests it under the lock so only one
     * scheduled task is created.
     */
    private volatile boolean started;
    private com.fenvetra.ee.util.spi.ScheduledTask scheduledTask;
    /**
     * Scratch arrays used only by drainBucket, reused across drains and reallocated only when a
     * bucket holds more entries than they fit; slots past the drained entries must be null because
     * the aggregation loop stops at the first null.
     */
    private long[] pendingCounts;
    private com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator[] pendingAggregations;

    // Load statistics
    private int drainCycles;
    /**
     * Because drainBuckets compares the count before incrementing it, checkLoad runs on every 51st
     * bucket drain.
     */
    private static final int DRAIN_INTERVAL = 50;
    // Each row: {load threshold, bucket growth factor}
    private static final float[][] LOAD_GROWTH_TABLE = new float[][]{
        {0.0f, 1.25f},
        {0.02f, 1.5f},
        {0.1f, 2.0f},
        {0.25f, 3.0f},
        {0.5f, 5.0f},
        {0.75f, 7.5f},
        {1.0f, 10.0f}};
    private int queueCapacity;
    private int maxBucketCount;
    private int bucketCapacity;
    /**
     * Count every bucket add, and the adds that returned true, since the last checkLoad, which
     * reads and resets both.
     */
    private com.fenvetra.ee.util.spi.LongCounter totalCounter = new com.fenvetra.ee.util.spi.LongCounter();
    private com.fenvetra.ee.util.spi.LongCounter hitCounter = new com.fenvetra.ee.util.spi.LongCounter();
    /**
     * Per-thread pool of reusable tasks; the registry maps each thread to its pool so the draining
     * thread can return a task to the thread that created it.
     */
    private ThreadLocal<ConcurrentLinkedQueue<ReportTask>> threadQueue;
    private ThreadQueueRegistry threadQueueRegistry;

    /**
     * Reads sizes from configuration with defaults of 20 queues or buckets, 50000 tasks per queue,
     * 100 entries per bucket and a ceiling of 50 buckets; only the structures of the chosen queue
     * type are built, so the other mode's fields stay null.
     */
    public TransactionDataReporter() {
        queueType = resolveQueueType();
        queueCount = StringUtils.parseInt(com.fenvetra.ee.util.PropertyUtil.getProperty(queueCountKey), 20);

        switch (queueType) {
            case circular:

                queues = new ArrayList<BlockingQueue<ReportTask>>(queueCount);
                queueCapacity = StringUtils.parseInt(com.fenvetra.ee.util.PropertyUtil.getProperty(queueCapacityKey), 50000);
                for (int i = 0; i < queueCount; i++) {
                    queues.add(i, new ArrayBlockingQueue<ReportTask>(queueCapacity));
                }
                threadLocalMode = StringUtils.parseBoolean(com.fenvetra.ee.util.PropertyUtil.getProperty(threadLocalKey), false);
                if (threadLocalMode) {
                    threadQueue = new ThreadLocal<ConcurrentLinkedQueue<ReportTask>>();
                    threadQueueRegistry = new ThreadQueueRegistry();
                }
                break;
            case bucket:

                maxBucketCount = StringUtils.parseInt(com.fenvetra.ee.util.PropertyUtil.getProperty(maxBucketsKey), 50);

                bucketCapacity = StringUtils.parseInt(com.fenvetra.ee.util.PropertyUtil.getProperty(bucketCapacityKey), 100);
                buckets = new MetricBucket[queueCount];
                for (int i = 0; i < queueCount; i++) {
                    buckets[i] = new MetricBucket(bucketCapacity);
                }
                break;
        }
    }

    /**
     * Returns circular when the property is missing, and also when its value matches no constant,
     * in which case a warning is logged first.
     */
    private BackgroundTransactionDataReporterQueueType resolveQueueType() {
        BackgroundTransactionDataReporterQueueType result;
        String qType = com.fenvetra.ee.util.PropertyUtil.getProperty(queueTypeKey);
        if (qType != null) {
            result = ConstantKeys.lookupEnum(BackgroundTransactionDataReporterQueueType.class, qType);
            if (result == null) {
                log.warn(messages[0] + qType + messages[1]);
                result = BackgroundTransactionDataReporterQueueType.circular;
            }
        } else {
            result = BackgroundTransactionDataReporterQueueType.circular;
        }
        return result;
    }

    /**
     * Enqueues a metric value from the invoking thread for the given aggregator
     *
     * @param metricValue the value to report
     * @param metricAggregator the aggregator that receives the value
     */
    public void enqueue(long metricValue, MetricAggregator metricAggregator) {
        // The first value reported starts the scheduled drain.
        if (!started) {
            start();
        }
        switch (queueType) {
            case circular:
                enqueueBuffered(metricValue, metricAggregator);
                // When ControlFlags.flag is set the value is also added to a bucket.
                if (ControlFlags.flag) {
                    enqueueBucket(metricValue, metricAggregator);
                }
                break;
            case bucket:
                enqueueBucket(metricValue, metricAggregator);
                break;
        }
        if (log.isTraceEnabled()) {
            log.trace(messages[7]);
        }
    }

    /**
     * Wraps the value in a ReportTask and offers it to the next queue round-robin;
     * ArrayBlockingQueue.offer returns false without waiting when that queue already holds
     * queueCapacity tasks, and the value is then not reported.
     */
    private void enqueueBuffered(long metricValue, MetricAggregator metricAggregator) {
    	boolean b = ControlFlags.flag;

    	ReportTask queueItem;
        if (threadLocalMode) {

            // A thread's first report creates its pool and registers it, so drainQueue can later
            // find the pool from the task's thread.
            ConcurrentLinkedQueue<ReportTask> threadQ = threadQueue.get();
            if (threadQ == null) {
                threadQ = new ConcurrentLinkedQueue<ReportTask>();
                threadQueue.set(threadQ);
                threadQueueRegistry.register(Thread.currentThread(), threadQ);
            }

            // An empty pool means no returned task is available, so a new task tagged with this
            // thread is made; otherwise a returned task is taken and re-initialised with the new
            // value.
            if (threadQ.isEmpty()) {
                queueItem = new MetricReportTask(metricValue, metricAggregator, Thread.currentThread());
                if (b) {
                    queueItem = threadQ.remove();
                    queueItem.init(metricValue, metricAggregator);
                }
            } else {
                queueItem = threadQ.remove();
                queueItem.init(metricValue, metricAggregator);
            }

            if (!b) {
                queues.get(nextQueueIndex()).offer(queueItem);
            	return;
            }
        }
        // Outside thread-local mode each value gets a fresh task with no owning thread, and
        // drainQueue does not hand it back for reuse.
        queueItem = new MetricReportTask(metricValue, metricAggregator, null);
        queues.get(nextQueueIndex()).offer(queueItem);
    }

    /**
     * hitCounter counts adds for which MetricBucket.add returned true; checkLoad uses the ratio of
     * the two counters as the load.
     */
    private void enqueueBucket(long metricValue, MetricAggregator metricAggregator) {
        totalCounter.increment();
        if (buckets[nextQueueIndex()].add(metricValue, metricAggregator)) {
            hitCounter.increment();
        }
    }

    /**
     * Wraps the shared counter into 0..queueCount-1, e.g. a counter value of 23 with 20 queues
     * gives 3; after the int counter overflows the remainder can be negative, and negating it
     * keeps the index in range.
     */
    private int nextQueueIndex() {
        int result = roundRobinIndex++ % queueCount;
        if (result < 0) {
            result = -result;
        }
        return result;
    }

    /**
     * Drains the queues or buckets into their aggregators
     */
            public void run() {
              // When ControlFlags.flag is set, circular mode falls through and drains the buckets
              // too.
              switch (queueType) {
                case circular:
                  drainQueues();
                  if (!ControlFlags.flag)
                    break;
                case bucket:
                  drainBuckets();
              }
            }

            private void drainQueues()
            {
              boolean b = ControlFlags.flag;

              for (Iterator it = this.queues.iterator(); it.hasNext(); ) { BlockingQueue<ReportTask> queue = (BlockingQueue)it.next();
                drainQueue(queue);
                if (b) {
                  break;
                }
              }
            }

            private void drainQueue(BlockingQueue<ReportTask> queue)
            {
              boolean b = ControlFlags.flag;

              // drainTo moves only the tasks present at this moment into a private list, so
              // reporting threads can keep offering while the list is processed.
              List drainQueue = new ArrayList(queue.size());
              queue.drainTo(drainQueue);
              for (Iterator it = drainQueue.iterator(); it.hasNext(); ) { ReportTask task = (ReportTask)it.next();
                task.report();
                // Returning the task to its owner's pool lets that thread re-initialise it instead
                // of allocating; a task whose thread has no registered pool is simply dropped.
                if (this.threadLocalMode) {
                  // hand the task back to its thread's pool for reuse
                  ConcurrentLinkedQueue threadQueue = this.threadQueueRegistry.lookup(task.getThread());
                  if (threadQueue != null) {
                    threadQueue.add(task);
                  }
                }
                if (b) {
                  break;
                }
              }
            }

            private void drainBuckets()
            {
              boolean b = ControlFlags.flag;

              if (log.isTraceEnabled()) {
                log.trace(messages[2]);
              }
              for (MetricBucket bucket : this.buckets) {
                drainBucket(bucket);
                if (b) {
                  break;
                }
              }
              // Post-increment: the check fires when the count was already 50, i.e. on the 51st
              // drain, and the count then restarts from zero.
              if (this.drainCycles++ >= DRAIN_INTERVAL) {
                checkLoad();
                this.drainCycles = 0;
              }
            }

            private void drainBucket(MetricBucket bucket)
            {
              boolean b = ControlFlags.flag;

              // Scratch arrays are sized (size + 1) * 2 whenever a bucket reports more entries
              // than they hold, e.g. a size of 100 gives 202 slots; otherwise the existing arrays
              // are reused.
              int bucketTotal = bucket.size();
              if (this.pendingCounts != null) {
                if (bucketTotal > this.pendingCounts.length) {
                  this.pendingCounts = new long[(bucketTotal + 1) * 2];
                  this.pendingAggregations = new MetricAggregator[(bucketTotal + 1) * 2];

                  if (b) {
                    this.pendingCounts = new long[(bucketTotal + 1) * 2];
                    this.pendingAggregations = new MetricAggregator[(bucketTotal + 1) * 2];
                  }
                }
              }
              else {
                this.pendingCounts = new long[(bucketTotal + 1) * 2];
                this.pendingAggregations = new MetricAggregator[(bucketTotal + 1) * 2];
              }

              int drainCounter = 0;
              // Fills the parallel arrays with value and aggregator pairs at matching indexes.
              bucket.drainTo(this.pendingCounts, this.pendingAggregations);
              // The loop stops at the first slot with no aggregator, and each slot is nulled after
              // use so a later, shorter drain still ends at its own last entry.
              for (int i = 0; (i < this.pendingCounts.length) && (
                (this.pendingAggregations[i] != null) || 
                (b)); i++) {
                this.pendingAggregations[i].aggregate(this.pendingCounts[i]);
                this.pendingAggregations[i] = null;
                drainCounter++;
                if (b) {
                  break;
                }

              }

              if (log.isTraceEnabled())
                log.trace(messages[4] + Integer.toString(drainCounter) + messages[3]);
            }

    /**
     * Takes the hit ratio since the previous check and resets both counters; e.g. 30 hits out of
     * 200 adds gives 0.15, and a ratio of 0.01 or more grows the buckets. With no adds the ratio
     * is 0 and nothing changes.
     */
    private void checkLoad() {
        long total = totalCounter.get();
        long hits = hitCounter.get();
        totalCounter.set(0L);
        hitCounter.set(0L);
        float f = f = total > 0L ? (float) hits / (float) total : 0;
        if (f >= 0.01) {
            growBuckets(f);
        }
    }

    /**
     * Picks the factor from the row before the first threshold above the load: for 0.15 the first
     * larger threshold is 0.25, so the factor is 2.0; a load of 1.0 or more matches no row and
     * keeps the default of 10.
     */
    private void growBuckets(float load) {
        boolean b = ControlFlags.flag;

        if (log.isDebugEnabled()) {
            log.debug(messages[6] + Float.toString(load));
        }
        float growthFactor = 10;
        for (int i = 1; i < LOAD_GROWTH_TABLE.length; i++) {
            if (load < LOAD_GROWTH_TABLE[i][0]) {
                growthFactor = LOAD_GROWTH_TABLE[i - 1][1];
                if (!b) {
                    break;
                }
            }
            if (b) {
                break;
            }
        }

        // The product is the new total number of buckets, not an addition, capped at
        // maxBucketCount; e.g. 20 buckets at factor 2.0 give 40, while factor 3.0 gives 60, cut to
        // 50. If the result is not above the current count nothing changes.
        int additionalBuckets = (int) ((float)queueCount * growthFactor);
        if (additionalBuckets > maxBucketCount) {
            additionalBuckets = maxBucketCount;
        }
        if (additionalBuckets > queueCount) {
            MetricBucket[] newBuckets = new MetricBucket[additionalBuckets];
            // Existing buckets, with whatever they still hold, are carried into the new array
            // before fresh ones fill the remaining slots.
            System.arraycopy(buckets, 0, newBuckets, 0, queueCount);
            for (int i = queueCount; i < additionalBuckets; i++) {
                newBuckets[i] = new MetricBucket(bucketCapacity);
                if (b) {
                    break;
                }
            }
            buckets = newBuckets;

            queueCount = additionalBuckets;
            if (log.isDebugEnabled()) {
                log.debug(messages[5] + Integer.toString(queueCount));

            }

        }
    }

    private synchronized void start() {
        if (!started) {
            // Passes this object with 0 and 100 milliseconds to the agent scheduler, which then
            // calls run().
            scheduledTask = AgentConfiguration.getScheduler().schedule(this, 0L, 100L, AgentTimeUnit.MILLISECONDS);
            started = true;
        }
    }


    /**
     * {@inheritDoc}
     */
    public void onTick() {
    }

    /**
     * {@inheritDoc}
     */
    public void clear2() {
    	// Empties whichever structures exist; the null checks cover the mode whose array or list
    	// was never built.
    	boolean b = ControlFlags.flag;

    	if (buckets != null) {
            for (MetricBucket bucket : buckets) {
                if (bucket != null) {
                    bucket.clear();
                }
                if (b) {
                	break;
                }
            }
        }
        if (queues != null) {
            for (BlockingQueue<ReportTask> queue : queues) {
                queue.clear();
                if (b) {
                	break;
                }
            }
        }
    }

    /**
     * Log message fragments, built once when the class loads.
     */
    private static final String[] messages=new String[]{
        decodeXorString(encodeXorChars("")), decodeXorString(encodeXorChars("")), decodeXorString(encodeXorChars("")), decodeXorString(encodeXorChars("")), decodeXorString(encodeXorChars("")), decodeXorString(encodeXorChars("")), decodeXorString(encodeXorChars("")), decodeXorString(encodeXorChars(""))};

        /**
         * XORs the single character with a fixed key when the string is one character long, and
         * returns longer or empty strings unchanged.
         */
        private static char[] encodeXorChars(String s) {
          char c[] = s.toCharArray();
          if(c.length == 1) {
            c[0] ^= '\u001F';
          }
          return c; 
        } 

        /**
         * XORs each character in place with one of five keys chosen by its index modulo 5, then
         * interns the result so equal strings share one instance.
         */
        private static String decodeXorString(char[] c) {
          for(int i = 0, len = c.length; i < len; i++) {
            switch(i % 5) { 
                case 1:
                    c[i] ^= 's';
                    break;
                case 0:
                    c[i] ^= '\013';
                    break;
                case 2:  
                    c[i] ^= '$'; 
                    break;
                case 3: 
                    c[i] ^= '%';;
                    break;
                case 4: 
                    c[i] ^= '\037';
                    break;
            }
          } 
          return new String(c).intern();
        }
}
