/*
 * Keeps a BoundedCounter of method ids for each class name and drives a periodic refresh of those
 * classes. recordFailure and registerKeys add entries. On their first call after construction or
 * after cancel, they schedule a RefreshTask over the same map every ten seconds. Each run of that
 * task either calls cancel when the map is empty, or hands a copy to submitRefresh. submitRefresh
 * subscribes a SubscriptionTask for the copied class names through the BciEngineService. cancel
 * deactivates the task and clears the scheduled flag, so the next record schedules again; shutdown
 * also empties the map.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorMonitor;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.collections.ArrayFormatter;
import com.fenvetra.ee.util.javaspecific.BoundedCounter;
import com.fenvetra.ee.util.javaspecific.BoundedMap;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Tracks the method ids seen per class and periodically schedules a refresh of them.
 */
class SafetyTaskManager implements ErrorMonitor {
    private static final Logger logger = Logger.getLogger(xorToString(xorChars("")));
    /**
     * Used as both the initial delay and the period, in seconds.
     */
    private static final int INTERVAL = 10;

    /**
     * Shared with every RefreshTask created here; keys are class names and values hold the method
     * ids recorded for them.
     */
    private BoundedMap<String, BoundedCounter<Integer>> counters =
    new BoundedMap<String, BoundedCounter<Integer>>();

    /**
     * Read and set only while holding this object's monitor, in recordFailure, registerKeys and
     * cancel.
     */
    private volatile boolean scheduled = false;
    private ScheduledTask scheduledTask;
    private SafetyEventReporter eventReporter = new SafetyEventReporter();

    private static final String[] messages = new String[]{
    xorToString(xorChars("")),
    xorToString(xorChars("")),
    xorToString(xorChars("")),
    xorToString(xorChars("")),
    xorToString(xorChars("")),
    xorToString(xorChars(""))
    };

    ScheduledTask getScheduledTask() {
        return scheduledTask;
    }

    public BoundedMap<String, BoundedCounter<Integer>> getCounters() {
        return counters;
    }

    void recordFailure(String sourceClass, String className, String methodName,
                       int methodId) {

        // A null class name is ignored entirely, so it neither counts nor starts the schedule.
        if (null == sourceClass) return;

        if (logger.isDebugEnabled()) {
            logger.debug(messages[1] + sourceClass + messages[3]);
        }

        BoundedCounter<Integer> counter = counters.get(sourceClass);
        // A non-null result from putIfAbsent is taken as a counter already present for the class
        // and is used instead of the new one, so callers share a single counter per class.
        if (null == counter) {
            BoundedCounter<Integer> aCounter = new BoundedCounter<Integer>();
            counter = counters.putIfAbsent(sourceClass, aCounter);

            if (null == counter) counter = aCounter;
        }

        // A false result from add causes an event to be reported, passing the source class, class
        // name and method name in that order.
        if (!counter.add(methodId)) {
            if (logger.isDebugEnabled()) {
                logger.debug(messages[5] + sourceClass + "" + methodId + "");
            }

            eventReporter.report(sourceClass, className, methodName);
        }

        // The check and the set happen under one lock, so concurrent first calls start only one
        // RefreshTask.
        synchronized (this) {
            if (!scheduled) {
                scheduleRefresh();
                scheduled = true;
            }
        }
    }

    /**
     * Registers the given keys in the counters
     *
     * @param keys keys to register
     */
    void registerKeys(String... keys) {
        int flag = AgentFlags.FLAG;

        if (null == keys || keys.length == 0) return;

        if (logger.isDebugEnabled()) {
            logger.debug(messages[1] + ArrayFormatter.format((Object) keys) + messages[3]);
        }

        for (String name : keys) {
            // With AgentFlags.FLAG at zero, null names are skipped; with it nonzero, only the
            // first key is processed, because the loop ends after one pass.
            if (null != name || flag != 0) {
                if (!counters.containsKey(name)) {
                    BoundedCounter<Integer> aCounter = new BoundedCounter<Integer>();
                    BoundedCounter<Integer> counter = counters.putIfAbsent(name, aCounter);
                    if (null == counter) counter = aCounter;
                    // Each newly added key is seeded with Integer.MAX_VALUE; if add returns false,
                    // that is logged at info level.
                    if (!counter.add(Integer.MAX_VALUE)) {
                        logger.info(messages[2] + name + messages[0]);
                    }
                }
            }
            if (flag != 0) break;
        }

        synchronized (this) {
            if (!scheduled) {
                scheduleRefresh();
                scheduled = true;
            }
        }
    }

    private void scheduleRefresh() {
        RefreshTask rtask = new RefreshTask(counters, this);
        logger.info(messages[4]);
        // The returned handle is kept so that cancel can deactivate it later.
        scheduledTask = getScheduler().schedule(rtask, INTERVAL, INTERVAL, AgentTimeUnit.SECONDS);
    }

    /**
     * The agent configuration itself serves as the Scheduler; the method is protected, so a
     * subclass can supply a different one.
     */
    protected Scheduler getScheduler() {
        return AgentConfiguration.getConfiguration();
    }

    /**
     * Hands a subscription task for the given counters' keys to the registry
     *
     * @param counters counters to subscribe
     * @throws InstrumentationException if the subscription fails
     */
    protected synchronized void submitRefresh(
            BoundedMap<String, BoundedCounter<Integer>> counters)
            throws InstrumentationException {
        // The task receives the copied map rather than the live one, together with this manager.
        SubscriptionTask alterationTask = new SubscriptionTask(counters, this);

        // The array is sized from the copy, so its length matches the number of keys submitted.
        String[] classNames = counters.keySet().toArray(new String[counters.size()]);

        TransactionMonitorAgentService.getTransactionMonitor().getServiceContext().getService(com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEngineService.class).subscribe(alterationTask, classNames);
    }

    /**
     * The counters are kept, so a later recordFailure or registerKeys schedules a new task over
     * the same entries.
     */
    public synchronized void cancel() {
        if (null != scheduledTask) scheduledTask.setActive(false);
        scheduled = false;
    }

    public void unregister(String key) {
        // A removed key is no longer subscribed on the next refresh; if it was the last key, the
        // next run cancels.
        counters.remove(key);
    }

    public void shutdown() {
        cancel();
        if (null != counters)
            counters.clear();
    }

    public void startup() {
    }

private static char[] xorChars(String str) {char[] chars = str.toCharArray();if (chars.length == 1) chars[0] ^= 66;return chars;}private static String xorToString(char[] chars){int len = chars.length;for (int i = 0; i < len; i++) {chars[i] = (char) (chars[i] ^ ((i % 5 == 0) ? 99 : (i % 5 == 1) ? 98 : (i % 5 == 2) ? 44 : (i % 5 == 3) ? 96 : 66));}return new String(chars).intern();}}
