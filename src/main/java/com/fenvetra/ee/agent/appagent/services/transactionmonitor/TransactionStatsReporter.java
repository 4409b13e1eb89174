/*
 * Singleton that collects exit-call data arrays into a bounded queue through enqueue, filters
 * them, normalizes SQL and records them into a StatsAggregator. Scheduled tasks drive the two
 * halves: FlushTask repeats every pollIntervalMs, ShutdownTask every flushIntervalMs starting near
 * a 5-minute boundary, and the package helpers drainFor and flushMetricsFor expose drainQueue and
 * flushMetrics. The aggregator and lastFlushTime are shared between recording and flushing and are
 * touched only under lock. flushMetrics swaps out the aggregated map and sends top summary stats
 * to the controller for a 5-minute period. submitData processes the same arrays only as trace
 * output.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.AgentRuntime;
import com.fenvetra.ee.agent.appagent.kernel.config.ConfigChangeLogger;
import com.fenvetra.ee.agent.appagent.services.snapshot.ExitCallMaps;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotManager2;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotThresholds;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCall;
import com.fenvetra.ee.agent.commonservices.ClockSkew;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.debug.events.AgentDebugTSSEvent;
import com.fenvetra.ee.agent.util.AgentUtils;
import com.fenvetra.ee.agent.util.Log4jAdapter;
import com.fenvetra.ee.agent.util.PooledMaps;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TopSummaryStatsItem;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.rest.RestException;
import com.fenvetra.ee.rest.controller.request.ControllerRequest;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.ConstantKeys;
import com.fenvetra.ee.util.TimeUtils;
import com.fenvetra.ee.util.collections.PooledMap;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ControllerResponse;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.sql.SqlTokenizer;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TransactionStatsReporter implements StatsSink
{
    private static final Logger logger = Logger.getLogger(decodeString(toObfChars("")));
    /**
     * Capacity is fixed at queueCapacity when the singleton is built, and the reporter itself is
     * handed in as the StatsSink.
     */
    private DataQueue<Object> queue;
    /**
     * Read only by the constructor, so changing it after the singleton exists does not resize the
     * queue.
     */
    private static int queueCapacity = 2048;
    private ScheduledTask flushTask;
    private ScheduledTask cleanupTask;
    private StatsAggregator aggregator;
    /**
     * Guards the aggregator and lastFlushTime, so a record cannot land between a drain and the
     * timestamp update.
     */
    private final Object lock = new Object();
    /**
     * Both tags are compared by reference in processItem, so producers must put these exact
     * constants in data[0]; an equal string that is not interned will not match.
     */
    public static final String listTag = decodeString(toObfChars(""));
    public static final String callsTag = decodeString(toObfChars(""));
    /**
     * Upper bound on items handled by one drainQueue call; volatile so a change is seen on the
     * next poll.
     */
    public static volatile int batchSize = 50;
    /**
     * 300000 ms is 5 minutes; it serves as both the period of the cleanup task and the basis of
     * its first delay.
     */
    public static int flushIntervalMs = 300000;
    public static int pollIntervalMs = 100;
    /**
     * Volatile because enqueue on producer threads reads it while suspend and resume write it from
     * elsewhere.
     */
    private static volatile boolean suspended = false;

    /**
     * Created on first use by normalizeSql and reused for every later statement.
     */
    private SqlTokenizer sqlNormalizer;

    /**
     * Marks the start of the current aggregation window; flushMetrics reads it as the period start
     * and then resets it.
     */
    private long lastFlushTime;

    private static final String[] strings;

    static {
        // Message fragments are addressed by index throughout the class, so their order must stay
        // in step with every strings[n] use.
        String[] values = new String[25];
        values[0] = decodeString(toObfChars(""));
        values[1] = decodeString(toObfChars(""));
        values[2] = decodeString(toObfChars(""));
        values[3] = decodeString(toObfChars(""));
        values[4] = decodeString(toObfChars(""));
        values[5] = decodeString(toObfChars(""));
        values[6] = decodeString(toObfChars(""));
        values[7] = decodeString(toObfChars(""));
        values[8] = decodeString(toObfChars(""));
        values[9] = decodeString(toObfChars(""));
        values[10] = decodeString(toObfChars(""));
        values[11] = decodeString(toObfChars(""));
        values[12] = decodeString(toObfChars(""));
        values[13] = decodeString(toObfChars(""));
        values[14] = decodeString(toObfChars(""));
        values[15] = decodeString(toObfChars(""));
        values[16] = decodeString(toObfChars(""));
        values[17] = decodeString(toObfChars(""));
        values[18] = decodeString(toObfChars(""));
        values[19] = decodeString(toObfChars(""));
        values[20] = decodeString(toObfChars(""));
        values[21] = decodeString(toObfChars(""));
        values[22] = decodeString(toObfChars(""));
        values[23] = decodeString(toObfChars(""));
        values[24] = decodeString(toObfChars(""));
        strings = values;
    }

    /**
     * Java runs static initializers in textual order, so this runs after queueCapacity, the
     * intervals and strings are set; placed above them, the constructor would read 0 or null.
     */
    static TransactionStatsReporter instance = new TransactionStatsReporter();

    private TransactionStatsReporter()
    {
        this.aggregator = new TransactionMetricsCollector();

        this.queue = new BoundedDataQueue<Object>(
            TransactionStatsReporter.queueCapacity,
            new Log4jAdapter(logger),
            this);

        // Both the first delay and the period are pollIntervalMs, so with the default the first
        // run comes 100 ms after construction.
        this.flushTask = AgentConfiguration.getScheduler().scheduleRepeating(new FlushTask(this), 
            pollIntervalMs, pollIntervalMs, AgentTimeUnit.MILLISECONDS);
        logger.info(strings[3] + pollIntervalMs + strings[2]);

        scheduleCleanup();

        // Starts the first aggregation window at construction time.
        this.lastFlushTime = Clock.now();
    }

    private void scheduleCleanup() 
    {
        long now = Clock.now();
        int minuteOfHour = TimeUtils.getMinute(now);
        // Example: at minute 13 the offset is 3 and the delay is 300000 - 180000 = 120000 ms, so
        // the first run falls near minute 15; at minute 10 the offset is 0 and the full 5 minutes
        // is used. Seconds within the minute are not subtracted.
        int offset = minuteOfHour % 5;
        // Shorten the first delay so runs fall near 5-minute boundaries
        int delay = TransactionStatsReporter.flushIntervalMs - offset * 60 * 1000;
        this.cleanupTask = 
            AgentConfiguration.getScheduler().schedulePeriodic(
                new ShutdownTask(this), delay, TransactionStatsReporter.flushIntervalMs, AgentTimeUnit.MILLISECONDS);
        // Integer division reports the interval in whole minutes, 5 with the default.
        logger.info(strings[1] + TransactionStatsReporter.flushIntervalMs / 60000 + strings[0]);
    }

    public static void enqueue(Object[] data)
    {
        // Data is dropped silently while suspended or when null; nothing is buffered for later.
        if (!TransactionStatsReporter.suspended && data != null) {
            instance.queue.offer(data);
        }
    }
    public static void suspend() {
        TransactionStatsReporter.suspended = true;
    }
    public static void resume() {
        TransactionStatsReporter.suspended = false;
    }
    /**
     * Sets the flag before draining so new enqueues stop first; the drained map is not sent, so
     * aggregated figures since the last flush are dropped.
     */
    public static void suspendAndFlush() {
        int flowFlag = AgentUtils.flowFlag;
        TransactionStatsReporter.suspended = true;

        synchronized (instance.lock) {
            instance.aggregator.drain();
        }
        if (AgentUtils.flowCounter != 0) {
            flowFlag++;
            AgentUtils.flowFlag = flowFlag;
        }
    }

    public static void resumeNoFlush() {
        TransactionStatsReporter.suspended = false;
    }
    /**
     * For listTag, data[1] is a List of ExitCall and data[2] to data[5] are the SQL, web, NoSQL
     * and error maps keyed by name, any of which may be null. Any Throwable is caught and logged,
     * so a malformed item does not stop drainQueue from taking the next one.
     */
    private void processItem(Object element, boolean isManual, String info)
    {
        try
        {
            if (isManual && (null != info))
            {
                logger.trace(info);
            }

            Object[] data = (Object[])element;

            String tag = (String)data[0];
            if (tag == listTag)
            {
                List exitCalls = (List)data[1];
                Map<String, Map<String, SnapshotExitCall>> sqlCallMap = (Map<String, Map<String, SnapshotExitCall>>)data[2];
                Map<String, Map<String, SnapshotExitCall>> webCallsMap = (Map<String, Map<String, SnapshotExitCall>>)data[3];
                Map<String, Map<String, SnapshotExitCall>> nosqlCallsMap = (Map<String, Map<String, SnapshotExitCall>>)data[4];
                Map<String, Map<String, SnapshotExitCall>> errorMap = (Map<String, Map<String, SnapshotExitCall>>)data[5];

                if (exitCalls != null) {
                    for (Object o1 : exitCalls) {
                        // A null callerBt marks these as top-level calls, which makes database
                        // calls eligible for SQL normalization.
                        recordTransaction((ExitCall) o1, null, isManual);
                    }
                }

                if (sqlCallMap != null) {
                	processExitCallMap(sqlCallMap, null, isManual);
                }

                if (webCallsMap != null) {
                	processExitCallMap(webCallsMap, null, isManual);
                }

                if (nosqlCallsMap != null) {
                    processExitCallMap(nosqlCallsMap, null, isManual);
                }

                if (errorMap != null) {
                    processExitCallMap(errorMap, null, isManual);
                }
            }
            else if (tag == callsTag)
            {
                // Remaining entries come in pairs: name, then its exit calls
                for (int dataIdx = 1; dataIdx < data.length; dataIdx += 2)
                {
                    // The array must have odd length: length 5 gives pairs at 1–2 and 3–4, while
                    // length 4 throws on data[4] after the first pair is recorded, and the catch
                    // below logs it.
                    String channelName = (String)data[dataIdx];
                    SnapshotExitCall[] exitCalls = (SnapshotExitCall[])data[(dataIdx + 1)];
                    if (exitCalls != null) {
                        for (SnapshotExitCall exitCall : exitCalls)
                        {
                            recordExitCall(exitCall, channelName, isManual);
                        }
                    }
                }
            }
        }
        catch (Throwable ex)
        {
            logger.error(strings[24], ex);
        }
    }

    /**
     * Records every call in each inner map, then returns each inner map and finally the outer map
     * to the pool when ExitCallMaps allows it, so callers must not use the maps afterwards.
     */
    private void processExitCallMap(Map<String, Map<String, SnapshotExitCall>> sqlCallMap, String callerBt, boolean isManual)
    {
        Collection exitCallsCollection;
        for (String bt : sqlCallMap.keySet())
        {
            Map exitCalls = sqlCallMap.get(bt);
            if (null != exitCalls)
            {
                exitCallsCollection = exitCalls.values();

                for (Object o2 : exitCallsCollection) {
                    recordExitCall((SnapshotExitCall) o2, callerBt, isManual);
                }
            }
            // Released only after its values have been read; releasing first would return a pooled
            // map to the pool while it is still being iterated.
            flushExitCalls(exitCalls);
        }
        flushExitCallMap(sqlCallMap);
    }

    private void flushExitCalls(Map<String, SnapshotExitCall> exitCalls)
    {
        // Only maps that ExitCallMaps reports as releasable go back to the pool, and the PooledMap
        // cast assumes exactly those.
        if (ExitCallMaps.isReleasable(exitCalls)) {
            PooledMaps.release((PooledMap) exitCalls);
        }
    }

    private void flushExitCallMap(Map<String, Map<String, SnapshotExitCall>> exitCallMap)
    {
        if (ExitCallMaps.isNestedReleasable(exitCallMap)) {
            PooledMaps.release((PooledMap) exitCallMap);
        }
    }

    /**
     * Database exit points use databaseCallThresholdMs and all other or null types use
     * exitCallThresholdMs; the test is inclusive, so with a threshold of 100 an elapsed time of
     * 100 counts.
     */
    private boolean exceedsThreshold(TransactionExitPointType type, int elapsed)
    {
        if (type != null && AgentUtils.isDatabaseExitPoint(type)) {
            return elapsed >= SnapshotThresholds.databaseCallThresholdMs;
        }
        return elapsed >= SnapshotThresholds.exitCallThresholdMs;
    }

    private void recordExitCall(SnapshotExitCall exitCall, String callerBt, boolean isManual)
    {
        // The threshold is tested against the maximum time, so a group whose slowest call meets it
        // is recorded whole even if its average is lower.
        if ((exitCall.isCustomActivity()) || (!exceedsThreshold(exitCall.getType(), exitCall.getMaxTimeTakenInMs()))) {
            return;
        }

        String channelName = exitCall.getToComponentId();
        String bt = exitCall.getDetailString();

        if (StringUtils.isEmpty(bt)) {
            return;
        }

        // SQL is normalized only for top-level database calls, and only when the call holds the
        // property given by strings[12] and strings[11] or when normalizeAllSql is set.
        if ((callerBt == null) && 
        (exitCall.getType() != null) && (AgentUtils.isDatabaseExitPoint(exitCall.getType())) && 
        ((exitCall.containsProperty(strings[12], strings[11])) || (SnapshotManager2.normalizeAllSql)))
        {
            bt = normalizeSql(bt);
        }

        int count = exitCall.getCount();
        int duration = exitCall.getTimeTakenInMillis();
        int max = exitCall.getMaxTimeTakenInMs();
        int min = exitCall.getMinTimeTakenInMs();
        String nodeName = exitCall.getExitPointName();

        if (nodeName == null) {
            // Falls back to a name resolved from the exit type when the call carries no exit point
            // name.
            nodeName = ConstantKeys.resolve(exitCall.getType(), exitCall.getType());
        }
        // Queued data is aggregated; manually submitted data is only traced
        if (!isManual) {
            // Queued data goes to the aggregator under lock because flushMetrics may drain it at
            // the same moment.
            synchronized (this.lock) {
                instance.aggregator.record(channelName, nodeName, callerBt, count, duration, max, min, bt);
            }
            if (AgentUtils.flowFlag == 0) {
                return;
            }
        }

        int startSeq = (int)TransactionMonitorAgentService.getInstance().getAgentContext().getComponentID();
        // The average is duration divided by count, e.g. 900 ms over 3 calls gives 300; a count of
        // 0 throws ArithmeticException, which processItem's catch logs.
        logExitCall(channelName, bt, count, duration, max, min, duration / count, nodeName, startSeq);
    }

    /**
     * The tokenizer is built with the first statement and then parsed again for each input,
     * including that first one; getSql returns the normalized text of the last parse.
     */
    private String normalizeSql(String sql)
    {
        if (this.sqlNormalizer == null) {
            this.sqlNormalizer = new SqlTokenizer(sql);
        }
        this.sqlNormalizer.parse(sql);
        return this.sqlNormalizer.getSql();
    }

    /**
     * Handles a single ExitCall: count is 1 and max and min are passed as -1 rather than measured
     * values. Unlike recordExitCall, database SQL is normalized before the threshold check and
     * regardless of the property or normalizeAllSql, and the channel falls back to the default
     * component id.
     */
    private void recordTransaction(ExitCall exitCall, String callerBt, boolean isManual)
    {
        String channelName = exitCall.getToComponentId() == null ? exitCall.getDefaultComponentId() : exitCall.getToComponentId();
        String nodeName = exitCall.getExitPointName();
        String bt = exitCall.getDetailString();

        if ((exitCall.isCustomActivity()) || (StringUtils.isEmpty(bt))) {
            return;
        }

        if ((callerBt == null) && 
        (exitCall.getType() != null) && (AgentUtils.isDatabaseExitPoint(exitCall.getType())))
        {
            bt = normalizeSql(bt);
        }

        int count = 1;
        int duration = exitCall.getTimeTakenInMillis();
        int max = -1;
        int min = -1;

        // The threshold applies to this one call's duration.
        if (!exceedsThreshold(exitCall.getType(), duration)) {
            return;
        }

        if (!isManual) {
            synchronized (this.lock) {
                instance.aggregator.record(channelName, nodeName, callerBt, count, duration, max, min, bt);
            }
            if (AgentUtils.flowFlag == 0) {
                return;
            }
        }

        int startSeq = (int)TransactionMonitorAgentService.getInstance().getAgentContext().getComponentID();
        logExitCall(channelName, bt, count, duration, max, min, duration / count, nodeName, startSeq);
    }

    private void drainQueue()
    {
        DataQueue q = instance.queue;
        int maxItems = batchSize;
        Object e;
        // Takes at most batchSize items per call; with 120 queued and a batch of 50 it needs three
        // calls to empty the queue, and it returns early when flowFlag is nonzero.
        for (; (maxItems > 0) && ((e = q.poll()) != null); maxItems--) {
            processItem(e, false, null);
            if (AgentUtils.flowFlag != 0) {
                return;
            }
        }
    }
    /**
     * Manual path: the message is traced and each call is logged, but nothing reaches the
     * aggregator.
     */
    public void submitData(Object element, String message) {
        processItem(element, true, message);
    }

    private void logExitCall(String channelName, String bt, int count, int duration, int max, int min, int avg, String nodeName, int startSequence)
    {
        // The line is built even when trace logging is off, since logger.trace is called without a
        // level check.
        StringBuilder buf = new StringBuilder();

        buf.append("").append(strings[13])
           .append(bt).append(strings[23])
           .append(nodeName).append(strings[16])
           .append(duration).append(strings[18])
           .append(max).append(strings[21])
           .append(min).append(strings[17])
           .append(count).append(strings[22])
           .append(avg).append(strings[15])
           .append(startSequence).append(strings[20])
           .append(channelName).append(strings[19]);

        logger.trace(strings[14] + buf.toString() + "");
    }

    private void flushMetrics()
    {
        // The old timestamp is captured before the lock so it can serve as this period's start
        // after lastFlushTime is reset.
        long flushStartTime = this.lastFlushTime;
        Map metricsMapCopy;
        // Draining and resetting the timestamp in one block puts any record made after the drain
        // into the next window.
        synchronized (this.lock) {
            metricsMapCopy = instance.aggregator.drain();
            this.lastFlushTime = Clock.now();
        }

        ClockSkew timeSkew = TransactionMonitorAgentService.getInstance().getAgentContext().getSkewHandler().getSkew();
        // Shifts the period start by the clock skew offset: forward when ahead, back when behind.
        if (timeSkew.enabled) {
            if (timeSkew.ahead) {
                flushStartTime += timeSkew.offset;
                if (AgentUtils.flowFlag != 0)
                    flushStartTime = flushStartTime - timeSkew.offset;
            }
            else {
                flushStartTime -= timeSkew.offset;
            }
        }

        // Round the period start down to a 5-minute boundary
        int minuteOfHour = TimeUtils.getMinute(flushStartTime);
        // Rounds down to a 5-minute boundary, e.g. minute 37 becomes 37 - 2 = 35.
        long timePeriod = TimeUtils.withMinute(flushStartTime, minuteOfHour - minuteOfHour % 5);

        // Nothing is sent when the drained map is null or empty.
        if ((metricsMapCopy != null) && (!metricsMapCopy.isEmpty()))
            sendMetrics(metricsMapCopy, timePeriod);
    }

    /**
     * Gathers top summary items from every collector for the period, sends them to the controller
     * for this node, then reads the answer for config changes and failures. Every exception is
     * caught and logged here, so none reaches flushMetrics.
     */
    private void sendMetrics(Map<String, TopSummaryStatsCollector> metricsMap, long timePeriod)
    {
        try
        {
            Log4jAdapter agentAdapter = new Log4jAdapter(logger);
            ControllerRequest snapshotRequest = AgentRuntime.getRequestFactory().createTopSummaryStatsRequest(TransactionMonitorAgentService.getInstance().getAgentContext().getControllerHost(), TransactionMonitorAgentService.getInstance().getAgentContext().getControllerPort(), TransactionMonitorAgentService.getInstance().getAgentContext().getMachineID(), agentAdapter);

            List<TopSummaryStatsItem> topItems = new ArrayList<TopSummaryStatsItem>();
            for (Iterator localIterator = metricsMap.keySet().iterator(); localIterator.hasNext(); ) { String key = (String)localIterator.next();
                TopSummaryStatsCollector collector = metricsMap.get(key);
                topItems.addAll(collector.getTopSummaryStats(timePeriod));
                if (AgentUtils.flowFlag != 0) break;
            }

            if (logger.isDebugEnabled()) {
                logTopSummary(topItems);
            }

            if (AgentDebugEventSender.hasTSSListeners) {
                AgentDebugEventSender.getInstance().onEvent(new AgentDebugTSSEvent(strings[4], topItems));
            }

            snapshotRequest.setRequestData(topItems);
            snapshotRequest.setNodeId(TransactionMonitorAgentService.getInstance().getAgentContext().getNodeIDString());

            ControllerResponse response = snapshotRequest.execute();

            // An error response ends the send before the answer is parsed, unless flowFlag is
            // nonzero.
            if (response.isError()) {
                logger.warn(strings[8] + response.getErrorMessage());
                if (AgentUtils.flowFlag == 0) {
                    return;
                }
            }

            // The parsed answer is compared with the sent request to log any configuration changes
            // it carries.
            ControllerRequest previousRequest = ControllerRequest.readAnswer(response, agentAdapter);

            if (previousRequest.hasConfigChanges()) {
                ConfigChangeLogger.logChange(strings[5], snapshotRequest, previousRequest);
            }

            if (!previousRequest.isSuccessful()) {
                logger.warn(strings[7] + previousRequest.getErrorMessage());
            }
        }
        catch (RestException ex) {
            logger.error(strings[6], ex);
        }
        catch (Throwable ex) {
            logger.error(strings[9], ex);
        }
    }

    /**
     * Called only when debug logging is on, so the per-item toString calls cost nothing otherwise.
     */
    private void logTopSummary(Collection<TopSummaryStatsItem> topItems) {
        logger.debug(strings[10]);
        for (TopSummaryStatsItem item : topItems) {
            logger.debug(item.toString());
            if (AgentUtils.flowFlag != 0)
                return;
        }
    }

    static boolean isSuspended() 
    {
        return TransactionStatsReporter.suspended;
    }

    static void drainFor(TransactionStatsReporter reporter)
    {
        reporter.drainQueue();
    }

    static Logger getLogger()
    {
        return logger;
    }

    static void flushMetricsFor(TransactionStatsReporter reporter)
    {
        reporter.flushMetrics();
    }
        /**
         * Transforms the given array in place, XOR-ing each char with a key chosen by its index
         * modulo 5, and interns the result so the tags can be compared by reference.
         */
        private static String decodeString(char[] values) { char[] chars; int len = (chars = values).length; for (int i = 0; i < len; i++) { char[] array; int j = (array = chars)[i]; switch (i % 5) { case 0:  j ^= 0x59; break; case 1:  j ^= 0x7D; break; case 2:  j ^= 0x71; break; case 3:  j ^= 0xB; break; default:  j ^= 0x2; } array[i] = ((char)j); } return new String(values).intern(); }
    /**
     * Converts the text to a char array, applying an extra XOR only when it is exactly one
     * character long.
     */
    private static char[] toObfChars(String chars) { char[] values = chars.toCharArray(); if (values.length == 1) { char[] array = values; int i = 0;array[i] = ((char)(array[i] ^ 0x2)); } return values; }
}
