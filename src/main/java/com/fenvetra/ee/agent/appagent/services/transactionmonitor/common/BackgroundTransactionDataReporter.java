/*
 * Collects metric values from instrumented threads and delivers them to their MetricAggregator
 * objects on a scheduled task rather than on the calling thread. The mode is chosen once from a
 * property. In circular mode, each recordMetric call offers a task to one of several bounded
 * queues, picked round-robin, and run drains the queues and reports each task; with the
 * thread-local option, reported tasks go back to their thread's free list for reuse. In bucket
 * mode, values either gather in a per-thread accumulator that moves full batches into round-robin
 * MetricBucket objects, or, with no transaction context, go straight to the aggregator; run copies
 * bucket contents into the aggregators and periodically grows buckets by utilization. The first
 * recordMetric call schedules run every 200 ms, and cleanup clears pools, maps, buckets and
 * queues.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricGeneratorService;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.agent.util.ThreadUtils;
import com.fenvetra.ee.agent.util.ObjectPool;
import com.fenvetra.ee.agent.util.ThreadIdMap;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.util.javaspecific.CleanupHook;
import com.fenvetra.ee.util.ConstantKeys;
import com.fenvetra.ee.util.PropertyUtil;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class BackgroundTransactionDataReporter implements CleanupHook, MetricGeneratorService
{

    /**
     * Period in milliseconds between run calls; scheduleReporting passes it with
     * AgentTimeUnit.MILLISECONDS.
     */
    private static final int REPORT_INTERVAL = 200;

    /**
     * Accumulator used by the latest recordThreadLocal or flushThreadAccumulator call;
     * getThreadAccumulator compares its threadId with the caller's first, so a thread that records
     * repeatedly skips the map lookup.
     */
    private ThreadMetricAccumulator lastAccumulator = null;

    /**
     * Holds accumulators for threads whose id is THREAD_MAP_LIMIT or higher; cleanup calls
     * removeAll on it.
     */
    private final ObjectPool<ThreadMetricAccumulator> threadAccumulators = new ObjectPool<ThreadMetricAccumulator>();


    static Logger LOG;

    private static final String queueTypeProperty;

    private static final String threadLocalProperty;

    private static final String poolSizeProperty;

    private static final String queueCapacityProperty;

    private static final String queueCountProperty;

    /**
     * Read once while the object is built; every switch in the class branches on it, so the mode
     * is fixed for the object's life.
     */
    private final BackgroundTransactionDataReporterQueueType queueType = loadQueueType();

    /**
     * Set only in circular mode, from threadLocalProperty with a default of false.
     */
    private boolean useThreadLocal;

    /**
     * Circular mode only; holds queueCount ArrayBlockingQueue instances and stays null in bucket
     * mode.
     */
    private ArrayList<BlockingQueue<ReportTask>> queues;

    /**
     * Bucket mode only; holds queueCount buckets and stays null in circular mode.
     */
    private MetricBucket[] buckets;

    /**
     * Number of queues or buckets, 50 by default; nextQueueIndex takes the counter modulo this
     * value, so it must be positive.
     */
    private final int queueCount = StringUtils.parseInt(PropertyUtil.getProperty(queueCountProperty), 50);

    /**
     * Round-robin counter for spreading load amongst the queues/buckets. Wraps at Integer.MAX_VALUE
     */
    private volatile int roundRobin;

    /**
     * Volatile so the unsynchronized check in recordMetric sees the value set inside the
     * synchronized scheduleReporting.
     */
    private volatile boolean started;

    /**
     * Capacity of each circular-mode queue, and also the ceiling adjustBucketCapacity applies to
     * bucket capacity; 50000 by default.
     */
    private final int queueCapacity = StringUtils.parseInt(PropertyUtil.getProperty(queueCapacityProperty), 50000);

    private ScheduledTask scheduledTask;

    /**
     * Scratch arrays reused by every flushBucket call; pendingValues[i] pairs with
     * pendingMetrics[i], and they are only ever replaced by larger arrays, never shrunk.
     */
    private long[] pendingValues;

    private MetricAggregator[] pendingMetrics;

    /**
     * Each thread's free list of reported tasks; it is also registered in queueRegistry so
     * drainQueue can find it from task.getThread().
     */
    private ThreadLocal<ConcurrentLinkedQueue<ReportTask>> threadQueues;

    private ThreadQueueRegistry queueRegistry;

    /**
     * Bucket mode only; maps threads with ids below THREAD_MAP_LIMIT to their accumulators.
     */
    private ThreadIdMap<ThreadMetricAccumulator> threadMap;

    /**
     * Threads with ids below this use threadMap; others use the threadAccumulators pool.
     */
    private static final int THREAD_MAP_LIMIT = 1000;

    private TransactionMonitor agentRuntime;

    private static final String[] MESSAGES;

    /**
     * Runs when the class loads, so the property names, log fragments and logger exist before any
     * instance initializer such as loadQueueType reads them.
     */
    static
    {
        String[] ss = new String[10];
        queueCountProperty = decodeXor(toXorChars(""));
        queueCapacityProperty = decodeXor(toXorChars(""));
        poolSizeProperty = decodeXor(toXorChars(""));
        queueTypeProperty = decodeXor(toXorChars(""));
        threadLocalProperty = decodeXor(toXorChars(""));
        ss[0] = decodeXor(toXorChars(""));
        ss[1] = decodeXor(toXorChars(""));
        ss[2] = decodeXor(toXorChars(""));
        ss[3] = decodeXor(toXorChars(""));
        ss[4] = decodeXor(toXorChars(""));
        ss[5] = decodeXor(toXorChars(""));
        ss[6] = decodeXor(toXorChars(""));
        ss[7] = decodeXor(toXorChars(""));
        ss[8] = decodeXor(toXorChars(""));
        ss[9] = decodeXor(toXorChars(""));
        MESSAGES = ss;

        LOG = Logger.getLogger(decodeXor(toXorChars("")));
    }

    /**
     * Number of flushBuckets calls that pass between bucket capacity adjustments.
     */
    private static final int FLUSH_INTERVAL = 50;

    private int flushCounter;

    /**
     * Builds only the structures of the chosen mode, leaving the other mode's fields null. With
     * default settings, circular mode gets 50 queues of 50000 slots each, and bucket mode gets 50
     * buckets created with a size of 100.
     */
    public BackgroundTransactionDataReporter()
    {
        switch (queueType)
        {
            case circular:
                queues = new ArrayList<BlockingQueue<ReportTask>>(queueCount);
                for (int i = 0; i < queueCount; i++)
                {
                    queues.add(i, new ArrayBlockingQueue<ReportTask>(queueCapacity));
                }
                useThreadLocal = StringUtils.parseBoolean(PropertyUtil.getProperty(threadLocalProperty), false);
                if (useThreadLocal)
                {
                    threadQueues = new ThreadLocal<ConcurrentLinkedQueue<ReportTask>>();
                    queueRegistry = new ThreadQueueRegistry();
                }
                break;
            case bucket:
                int poolSize = StringUtils.parseInt(PropertyUtil.getProperty(poolSizeProperty), 100);
                buckets = new MetricBucket[queueCount];
                for (int i = 0; i < queueCount; i++)
                {
                    buckets[i] = new MetricBucket(poolSize);
                }
                threadMap = new ThreadIdMap<ThreadMetricAccumulator>(ThreadMetricAccumulator.class, THREAD_MAP_LIMIT);
                agentRuntime = TransactionMonitorAgentService.getTransactionMonitor();

                break;
        }
    }

    /**
     * Called from a field initializer, so it runs before the constructor's switch. An unset
     * property gives circular; a value matching no enum constant logs a warning and also gives
     * circular.
     */
    private BackgroundTransactionDataReporterQueueType loadQueueType()
    {
        String str = PropertyUtil.getProperty(queueTypeProperty);
        BackgroundTransactionDataReporterQueueType result;

        if (str != null)
        {
            result = ConstantKeys.lookupEnum(
                    BackgroundTransactionDataReporterQueueType.class, str);
            if (result == null)
            {
                LOG.warn(MESSAGES[6] + str
                        + MESSAGES[7]);
                result = BackgroundTransactionDataReporterQueueType.circular;
            }
        } else
        {
            result = BackgroundTransactionDataReporterQueueType.circular;
        }

        return result;
    }

    /**
     * Entry point for instrumented code. Reporting is scheduled lazily on the first call, so an
     * instance that never records never schedules a task.
     */
    public void recordMetric(long metricValue, MetricAggregator metricAggregator)
    {
        switch (queueType)
        {
            case circular:
                enqueueMetric(metricValue, metricAggregator);
                if (AgentFlags.altMode)
                {
                    recordDirect(metricValue, metricAggregator);
                }
                break;
            case bucket:
                recordDirect(metricValue, metricAggregator);
                break;
        }
        if (LOG.isTraceEnabled())
        {
            LOG.trace(MESSAGES[1]);
        }
        // lazy start
        if (!started)
        {
            scheduleReporting();
        }
    }

    /**
     * With thread-local queues, the first call on a thread creates and registers its free list;
     * later calls reuse a task from that list when one is there, or else create a task bound to
     * the current thread so drainQueue can return it after reporting.
     */
    private void enqueueMetric(long metricValue, MetricAggregator metricAggregator)
    {
        ReportTask task;

        boolean flag = AgentFlags.altMode;

        if (useThreadLocal)
        { // use the thread-local
            ConcurrentLinkedQueue<ReportTask> threadQueue = threadQueues.get();
            if (threadQueue == null)
            {
                threadQueue = new ConcurrentLinkedQueue<ReportTask>();
                threadQueues.set(threadQueue);
                queueRegistry.register(Thread.currentThread(), threadQueue);
            }
            if (!threadQueue.isEmpty())
            {
                task = threadQueue.remove();
                task.init(metricValue, metricAggregator);
            } else
            {
                task = new MetricReportTask(metricValue, metricAggregator, Thread.currentThread());
                if (flag)
                {
                    task = threadQueue.remove();
                    task.init(metricValue, metricAggregator);
                }

            }
            if (!flag)
            {
                // offer returns false on a full queue and the result is ignored, so a value
                // recorded while its queue holds queueCapacity tasks is lost.
                queues.get(nextQueueIndex()).offer(task);
                return;
            }
        }
        // The task gets no owning thread because there is no free list to hand it back to.
        task = new MetricReportTask(metricValue, metricAggregator, null);
        queues.get(nextQueueIndex()).offer(task);

    }

    /**
     * Worked example: after roundRobin passes Integer.MAX_VALUE it becomes Integer.MIN_VALUE, and
     * with queueCount 50, MIN_VALUE % 50 is -48, which the sign flip turns into index 48, still
     * inside the array.
     */
    private int nextQueueIndex()
    {
        int index = (roundRobin++) % queueCount;
        // the counter turns negative once it overflows
        if (index < 0)
        {
            index = -index;
        }
        return index;
    }

    /**
     * When the current thread has a transaction context, the value is batched in that thread's
     * accumulator for later delivery through a bucket. Otherwise it is added to the aggregator at
     * once on the calling thread.
     */
    private void recordDirect(long metricValue, MetricAggregator metricAggregator)
    {
        boolean flag;
        if (TransactionMonitorAgentService.getTransactionMonitor().getCurrentContext() != null)
        {
            recordThreadLocal(metricValue, metricAggregator);
            flag = AgentFlags.altMode;
            if (!flag) return;
        }

        metricAggregator.add(metricValue);
    }

    /**
     * Synchronized, and re-checks started, so two threads racing past the check in recordMetric
     * schedule only one task; the task starts with no delay.
     */
    private synchronized void scheduleReporting()
    {
        if (!started)
        {
            scheduledTask = AgentConfiguration.getInstance().schedule(this, 0, REPORT_INTERVAL,
                    AgentTimeUnit.MILLISECONDS);
            started = true;
        }
    }

    /**
     * Each scheduled tick runs this. Any Throwable is caught and logged so it does not propagate
     * to the scheduler.
     */
    public void run()
    {
        try
        {
            switch (queueType)
            {
                case circular:
                    drainQueues();
                    if (AgentFlags.altMode)
                    {
                        flushBuckets();
                    }
                    break;
                case bucket:
                    flushBuckets();
                    break;
            }
        } catch (Throwable e)
        {
            LOG.error(MESSAGES[5] + e.toString() + MESSAGES[4], e);
        }
    }

    /**
     * Drains each queue, runs its tasks and hands reusable tasks back to the queue of their thread.
     */
    private void drainQueues()
    {
        boolean flag = AgentFlags.altMode;

        for (BlockingQueue<ReportTask> queue : queues)
        {
            drainQueue(queue);
            if (flag)
            {
                break;
            }
        }
    }

    /**
     * drainTo moves the current contents into a local list, so producers can keep offering while
     * the tasks report. After reporting, a task goes back to its thread's free list for reuse by
     * enqueueMetric; if the registry has no list for that thread, the task is not kept.
     */
    private void drainQueue(BlockingQueue<ReportTask> queue)
    {
        boolean flag = AgentFlags.altMode;
        // The size only presizes the list; drainTo may move more tasks if producers add some in
        // the meantime.
        ArrayList<ReportTask> tasks = new ArrayList<ReportTask>(queue.size());

        queue.drainTo(tasks);

        for (ReportTask task : tasks)
        {
            task.report();
            if (useThreadLocal)
            {
                ConcurrentLinkedQueue<ReportTask> threadQueue = queueRegistry
                        .lookup(task.getThread());
                if (threadQueue != null)
                {
                    threadQueue.add(task);
                }
            }
            if (flag)
            {
                break;
            }

        }

    }

    /**
     * flushes the bucket contents to the MetricAggregators
     */
    private void flushBuckets()
    {
        boolean flag = AgentFlags.altMode;
        if (LOG.isTraceEnabled())
        {
            LOG.trace(MESSAGES[0]);
        }
        // bucket capacities are only adjusted every FLUSH_INTERVAL runs
        boolean flushAll = false;
        // The counter runs from 0 to 50, so flushAll is true on the 51st call and then on every
        // 51st call after it.
        if (flushCounter++ >= FLUSH_INTERVAL)
        {
            flushCounter = 0;
            flushAll = true;
        }
        MetricBucket[] aBucket = buckets;
        int i = 0;
        for (int length = aBucket.length; i < length; i++)
        {
            flushBucket(aBucket[i], flushAll);
            if (flag) return;
        }
    }

    /**
     * Grows the scratch arrays to (capacity + 1) * 2 when the bucket's size exceeds them. For
     * example, size 30 with no arrays yet gives 62 slots; a later size of 40 fits in them, and 70
     * replaces them with 142 slots. The delivery loop treats the first null aggregator as the end
     * of the drained data.
     */
    private void flushBucket(MetricBucket bucket, boolean flushAll)
    {
        boolean flag = AgentFlags.altMode;
        int capacity = bucket.size();
        if (pendingValues != null)
        {
            if (capacity > pendingValues.length)
            {
                pendingValues = new long[(capacity + 1) * 2];
                pendingMetrics = new MetricAggregator[(capacity + 1) * 2];
                if (flag)
                {
                    pendingValues = new long[(capacity + 1) * 2];
                    pendingMetrics = new MetricAggregator[(capacity + 1) * 2];
                }
            }
        } else
        {
            pendingValues = new long[(capacity + 1) * 2];
            pendingMetrics = new MetricAggregator[(capacity + 1) * 2];

        }
        bucket.drainTo(pendingValues, pendingMetrics);
        int count = 0;
        for (int i = 0; i < pendingValues.length
                && ((pendingMetrics[i] != null) || (flag)); i++)
        {
            pendingMetrics[i].add(pendingValues[i]);
            // Nulling each used slot marks the end of data for the next flush; without it,
            // aggregators left from a longer earlier drain would receive stale values again.
            pendingMetrics[i] = null;
            count++;
            if (flag)
            {
                break;
            }
        }
        if (LOG.isTraceEnabled())
        {
            LOG.trace(MESSAGES[2] + Integer.toString(count)
                    + MESSAGES[3]);
        }

        if (flushAll)
        {
            adjustBucketCapacity(bucket);
        }
    }

    /**
     * Adjusts the bucket capacity based on the pattern of use.
     */
    private void adjustBucketCapacity(MetricBucket bucket)
    {
        boolean flag = AgentFlags.altMode;
        // Capacity only grows here, since every factor in SCALE_TABLE exceeds 1, and a bucket at
        // zero utilization is left as it is.
        if (bucket.getCapacity() < queueCapacity)
        { // queue has room to be adjusted
            float utilization = bucket.getUtilization();
            if (utilization > 0)
            {
                // compute new maximum

                float resizeFactor;

                resizeFactor = SCALE_TABLE[SCALE_TABLE.length - 1][1];
                // Picks the factor of the last row whose threshold is at or below the utilization.
                // For example, 0.30 first falls below the 0.50 row, so row 3 gives 3; 0.01 gives
                // 1.25; 1.0 or more never breaks and keeps 10.
                for (int scaleIndex = 1; scaleIndex < SCALE_TABLE.length; scaleIndex++)
                {
                    if (utilization < SCALE_TABLE[scaleIndex][0])
                    {
                        resizeFactor = SCALE_TABLE[scaleIndex - 1][1];
                        if (!flag) break;
                    }
                    if (flag) break;
                }

                // The cast truncates, so a capacity of 3 times 1.25 stays 3, and a capacity of
                // 1000 at factor 3 becomes 3000, then is capped at queueCapacity.
                int newCapacity = (int) (bucket.getCapacity() * resizeFactor);

                if (newCapacity > queueCapacity)
                {
                    newCapacity = queueCapacity;
                }

                bucket.setCapacity(newCapacity);
            }
        }
    }


    /**
     * Resize factors for buckets by utilization; each row is {utilization threshold, resize factor}.
     */
    private static final float[][] SCALE_TABLE = new float[][]{new float[]{0,
            1.25f},
            new float[]{0.02f, 1.5f},
            new float[]{0.10f, 2f},
            new float[]{0.25f, 3f},
            new float[]{0.50f, 5f},
            new float[]{0.75f, 7.5f},
            new float[]{1.00f, 10f}
    };

    /**
     * The fast path reuses lastAccumulator when its thread id matches the caller's. Otherwise, ids
     * below 1000 look up threadMap and higher ids use the per-thread pool; a missing accumulator
     * is created and stored in the matching structure.
     */
    private ThreadMetricAccumulator getThreadAccumulator()
    {
        boolean flag = AgentFlags.altMode;

        // check the last accumulator used first
        ThreadMetricAccumulator accumulator = lastAccumulator;
        Thread thread = Thread.currentThread();

        if (accumulator == null
                || accumulator.threadId != ThreadUtils.getThreadId(thread))
        {
            // check if the thread map can be used
            long threadId = ThreadUtils.getThreadId(thread);
            if (threadId < THREAD_MAP_LIMIT)
            {
                accumulator = threadMap.get(thread);
                if (flag)
                {
                    accumulator = threadAccumulators.get();
                }
            } else
            {
                accumulator = threadAccumulators.get();
            }
            if (accumulator == null)
            {
                accumulator = new ThreadMetricAccumulator();
                if (threadId < THREAD_MAP_LIMIT)
                {
                    threadMap.put(thread, accumulator);
                    if (!flag) return accumulator;
                }
                threadAccumulators.set(accumulator);
            }
        }
        return accumulator;

    }

    /**
     * When add returns true, the whole batch is copied into a round-robin bucket and the
     * accumulator is reset, so the same arrays collect the next batch.
     */
    private void recordThreadLocal(long metricValue, MetricAggregator aggregator)
    {
        ThreadMetricAccumulator accumulator = getThreadAccumulator();
        if (accumulator.add(metricValue, aggregator))
        { // enqueue
            buckets[nextQueueIndex()].addAll(accumulator.values, accumulator.aggregators, accumulator.count);
            accumulator.reset(); // reset counter
        }
        lastAccumulator = accumulator;
    }

    /**
     * Pushes the calling thread's partial batch into a bucket so those values reach the next run
     * without waiting for the batch to fill; it does nothing in circular mode or when the batch is
     * empty.
     */
    public void flushThreadAccumulator()
    {
        if (queueType == BackgroundTransactionDataReporterQueueType.bucket)
        {
            ThreadMetricAccumulator accumulator = getThreadAccumulator();
            if (accumulator.count > 0)
            { // enqueue
                buckets[nextQueueIndex()].addAll(accumulator.values,
                        accumulator.aggregators, accumulator.count);
                accumulator.reset(); // reset counter
            }
            lastAccumulator = accumulator;
        }
    }


    /**
     * A ReflectionException2 from removeAll is logged and the remaining clears still run; the null
     * checks cover whichever mode's structures were never built.
     */
    public void cleanup()
    {
        boolean flag = AgentFlags.altMode;
        try
        {
            threadAccumulators.removeAll();
        } catch (ReflectionException2 e)
        {
            LOG.error(MESSAGES[9] + e.toString() + MESSAGES[8],
                    e);
        }

        if (buckets != null)
        {
            for (MetricBucket bucket : buckets)
            {
                if (bucket != null)
                {
                    bucket.clear();
                }
                if (flag) break;
            }
        }
        lastAccumulator = null;
        if (threadMap != null)
        {
            threadMap.clear();
        }
        if (queues != null)
        {
            for (BlockingQueue<ReportTask> queue : queues)
            {
                queue.clear();
                if (flag) break;
            }
        }
    }

    /**
     * Only a one-character input has its character XORed with 0x70 first; empty and longer strings
     * pass through unchanged.
     */
    private static char[] toXorChars(String s) // XOR the character of one-character strings
    {
        char[] chars = s.toCharArray();

        if (chars.length == 1) chars[0] ^= 0x70;

        return chars;
    }

    /**
     * XORs each character in place with one of five keys chosen by its position modulo 5, then
     * interns the result so equal strings share one instance.
     */
    private static String decodeXor(char[] chars) // XOR decode strings
    {
        for (int i = 0, ln2 = chars.length; i < ln2; i++)
        {
            switch (i % 5)
            {
                case 0:
                    chars[i] ^= 0x7c;
                    break;
                case 1:
                    chars[i] ^= 0x7c;
                    break;
                case 2:
                    chars[i] ^= 0x56;
                    break;
                case 3:
                    chars[i] ^= 0x0e;
                    break;
                default:
                    chars[i] ^= 0x70;
            }
        }

        return new String(chars).intern();
    }
}
