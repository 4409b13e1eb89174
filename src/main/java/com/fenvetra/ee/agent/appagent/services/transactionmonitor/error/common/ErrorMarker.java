/*
 * Counts error occurrences in static maps shared by all instances and, every five seconds,
 * registers metric ids for newly seen error kinds and reports their counts. Callers use markError
 * and its shortcuts, which set a flag for the key and add hits to its counter. The scheduled run
 * picks keys from errorKeys that are flagged but still lack an id, sends them through the
 * EntityMapper, stores the returned ids in errorCounts and hands the id map to the listener.
 * reportMetrics then reports a count for each key that has an id. The constructor must run first,
 * since it creates the reporter and schedules run.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.DiagnosticDataFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.EntityMapper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.MetricsReporter;
import com.fenvetra.ee.agent.util.ComponentId;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.javaspecific.BooleanHolder;
import com.fenvetra.ee.util.javaspecific.BoundedMap;
import com.fenvetra.ee.util.javaspecific.CleanupHook;
import com.fenvetra.ee.util.spi.ConfigurationChangeEvent;
import com.fenvetra.ee.util.javaspecific.MapIterator;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ConfigurationChangeEvent;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Provides error event aggregation and reporting capability.
 */
public class ErrorMarker implements CleanupHook, ErrorMonitor {
    /**
     * Public keys for markError callers; KEY_R, KEY_S and KEY_T are left out of errorKeys, so run
     * never registers them, though markError still flags and counts them.
     */
    public static final String KEY_M, KEY_G, KEY_E, KEY_Q, KEY_H, KEY_K, KEY_Y, KEY_P, KEY_R, KEY_U, KEY_D, KEY_O,
                               KEY_V, KEY_S, KEY_C, KEY_B, KEY_J, KEY_L, KEY_X, KEY_F, KEY_Z, KEY_T, KEY_N, KEY_W,
                               KEY_I;

    /**
     * Log texts: index 0 when scheduling, 1 for the debug timing, 2 when run fails; the slots are
     * filled in the static block.
     */
    private static final String[] messages = new String[]{""
        ,""
        ,""
    };
    private static Logger logger;

    /**
     * Fixed list of the 22 keys that run may register; its length is compared with
     * errorCounts.size() to decide whether registration is still needed.
     */
    private static final String[] errorKeys;
    /**
     * One flag per key, all false at load; markError swaps in a new true holder, and no shown code
     * sets one back to false.
     */
    private static final BoundedMap<String, BooleanHolder> errorFlags;
    /**
     * Key to metric id, filled only by run from the reporter's answer.
     */
    static BoundedMap<String, ComponentId> errorCounts;
    /**
     * Key to running hit count, created on first use by recordCount.
     */
    static BoundedMap<String, ConfigurationChangeEvent> errorCounters;

    private IConfigurationChannel configChannel;
    /**
     * Static, so each new ErrorMarker replaces the reporter used by every instance and by
     * flushReporter.
     */
    private static EntityMapper reporter;
    private ScheduledTask scheduledHandle;
    private ErrorCollector listener;

    static {
        KEY_M = decodeKey(encodeKey(""));
        KEY_G = decodeKey(encodeKey(""));
        KEY_E = decodeKey(encodeKey(""));
        KEY_Q = decodeKey(encodeKey(""));
        KEY_H = decodeKey(encodeKey(""));
        KEY_K = decodeKey(encodeKey(""));
        KEY_Y = decodeKey(encodeKey(""));
        KEY_P = decodeKey(encodeKey(""));
        KEY_R = decodeKey(encodeKey(""));
        KEY_U = decodeKey(encodeKey(""));
        KEY_D = decodeKey(encodeKey(""));
        KEY_O = decodeKey(encodeKey(""));
        KEY_V = decodeKey(encodeKey(""));
        KEY_S = decodeKey(encodeKey(""));
        KEY_C = decodeKey(encodeKey(""));
        KEY_B = decodeKey(encodeKey(""));
        KEY_J = decodeKey(encodeKey(""));
        KEY_L = decodeKey(encodeKey(""));
        KEY_X = decodeKey(encodeKey(""));
        KEY_F = decodeKey(encodeKey(""));
        KEY_Z = decodeKey(encodeKey(""));
        KEY_T = decodeKey(encodeKey(""));
        KEY_N = decodeKey(encodeKey(""));
        KEY_W = decodeKey(encodeKey(""));
        KEY_I = decodeKey(encodeKey(""));
        messages[0] = decodeKey(encodeKey(""));
        messages[1] = decodeKey(encodeKey(""));
        messages[2] = decodeKey(encodeKey(""));
        // The logger name goes through the same two decoding steps as the keys.
        logger = Logger.getLogger(decodeKey(encodeKey("")));

        errorKeys = new String[]{
                KEY_B,
                KEY_C,
                KEY_D,
                KEY_E,
                KEY_F,
                KEY_G,
                KEY_H,
                KEY_I,
                KEY_J,
                KEY_K,
                KEY_Y,
                KEY_U,
                KEY_V,
                KEY_W,
                KEY_X,
                KEY_L,
                KEY_M,
                KEY_N,
                KEY_O,
                KEY_P,
                KEY_Q,
                KEY_Z,
        };

        errorFlags = new BoundedMap<String, BooleanHolder>();
        for (String key : errorKeys) {
            errorFlags.put(key, new BooleanHolder(false));
        }
        errorCounts = new BoundedMap<String, ComponentId>();
        errorCounters = new BoundedMap<String, ConfigurationChangeEvent>();

    }

    public ErrorMarker(IConfigurationChannel cc, ErrorCollector listern, Scheduler scheduler) {
        this.configChannel = cc;
        this.listener = listern;
        // Every known key is registered with the listener as an ErrorName before the first run.
        for (String error : errorKeys) {
            listener.registerKey(error, new ErrorName(error));
        }
        reporter = new EntityMapper(cc);
        // First run after five seconds, then every five seconds.
        scheduledHandle = scheduler.schedule(this, 5L, 5L, AgentTimeUnit.SECONDS);
        logger.info(messages[0] + scheduledHandle);
    }

    public static BoundedMap<String, ConfigurationChangeEvent> getCounters() {
        return errorCounters;
    }

    public static BoundedMap<String, BooleanHolder> getFlags() {
        return errorFlags;
    }

    public void run() {
        long started = 0;
        try {
            // Nothing is done until the channel exists and reports the agent initialized and
            // enabled. The finally block still runs; with debug on it logs Clock.now() minus 0,
            // because started was never set.
            if (configChannel == null || configChannel.isInitializedAndAgentEnabled() == false) {
                return;
            }
            if (logger.isDebugEnabled()) {
                started = Clock.now();
            }
            // Registration is skipped once errorCounts holds as many entries as errorKeys, for
            // example 22 of 22.
            if (errorCounts.size() != errorKeys.length && configChannel.isInitializedAndAgentEnabled()) {
                ArrayList debugList = new ArrayList();
                for (String error : errorKeys) {
                    if (errorCounts.containsKey(error)) {
                        continue;
                    }
                    // Only keys already flagged and still without an id are sent. Flags are not
                    // reset, so such a key is sent again each cycle until an id comes back.
                    if (errorFlags.get(error).get()) {
                        debugList.add(DiagnosticDataFactory.create(error, error, error, ApplicationDiagnosticDataType.ERROR));
                    }
                }
                if (debugList.size() > 0) {
                    // The first element of the result maps keys to Long ids; when it is null
                    // nothing is stored and the listener is not told.
                    Map map = reporter.register(debugList, logger).getFirst();
                    if (map != null) {
                        Iterator<String> iter = ((Set<String>) map.keySet()).iterator();
                        while (iter.hasNext()) {
                            String id = iter.next();
                            errorCounts.put(id, new ComponentId((Long) map.get(id)));
                        }
                        listener.updateTimings(
                                map
                        );
                    }
                }
            }
            // Counts are reported every cycle, whether or not registration ran.
            reportMetrics();
        } catch (Throwable t) {
            logger.error(messages[2], t);
        } finally {
            if (logger.isDebugEnabled()) {
                long elapsed = Clock.now() - started;
                logger.debug(messages[1] + elapsed);
            }
        }
    }

    private static void recordCount(String ecKey, int hits) {
        // Get first, then putIfAbsent. A non-null return means a counter was already stored, and
        // that one is used in place of temp, so hits from concurrent callers land on one counter.
        ConfigurationChangeEvent counter = errorCounters.get(ecKey);
        if (counter == null) {
            ConfigurationChangeEvent temp = new ConfigurationChangeEvent(0);
            counter = errorCounters.putIfAbsent(ecKey, temp);
            if (counter == null) {
                counter = temp;
            }
        }
        counter.add(hits);
    }

    public static void markError(String ecKey, int count) {
        // Empty keys are ignored.
        if (StringUtils.isEmpty(ecKey)) {
            return;
        }
        // Any non-empty key is accepted, not only those in errorKeys, and its flag holder is
        // replaced rather than updated in place.
        errorFlags.put(ecKey, new BooleanHolder(true));
        recordCount(ecKey, count);
    }


    public static void markErrorOnce(String ecKey) {
        markError(ecKey, 1);
    }


    /**
     * markErrorE marks KEY_F and markErrorF marks KEY_G, each with a count of 1.
     */
    public static void markErrorE() {
        markErrorOnce(KEY_F);
    }

    public static void markErrorF() {
        markErrorOnce(KEY_G);
    }

    // reports the count of every error that already has a metric id
    private void reportMetrics() {
        MetricsReporter metricReporter = TransactionMonitorAgentService.getTransactionMonitor().getMetricsReporter();
        MapIterator iter = errorCounts.keyIterator();
        while (iter.hasNext()) {
            // Each key with an id reports that id's value together with its counter's count(0).
            String id = (String) iter.next();
            metricReporter.record(errorCounts.get(id).getValue(),
                    errorCounters.get(id).count(0)
            );
        }
    }


    public void flushReporter() {
        // Clears the shared static reporter, which affects every instance.
        reporter.clear();
    }

    /**
     * Leaves the scheduled task running and the static maps unchanged.
     */
    public void onStop() {

    }


    /**
     * Method will encode the strings
     *
     * @param s - The input string
     * @return the final char array to use
     */
    private static char[] encodeKey(String s) {
        char[] temp = s.toCharArray();
        int len = temp.length;
        // Only a one-character string is altered, XORed with 102; longer or empty strings pass
        // through as they are.
        if (len == 1) {
            temp[0] = (char) (102 ^ temp[0]);
        }

        return temp;
    }

    /**
     * Method will decode the keys
     *
     * @param keys - The pre-encoded char array
     * @return The decoded string
     */
    private static String decodeKey(char[] keys) {
        // The array is changed in place, each char XORed with 50, 49, 123, 109 or 102 by its
        // position modulo five, and the result is interned. For a one-char input the two steps
        // combine: 102 XOR 50 gives 84.
        for (int index = 0, length = keys.length; index < length; index++) {
            keys[index] = (char) (keys[index] ^ (index % 5 == 0 ? 50 : index % 5 == 1 ? 49 : index % 5 == 2 ? 123 : index % 5 == 3 ? 109 : 102));
        }
        return new String(keys).intern();
    }
}
