/*
 * Grants snapshots for business transactions named in an on-demand request, and forces a snapshot
 * on every transaction while the suspended flag is set. applyConfiguration loads a snapshot count
 * and a name for each transaction. evaluate then hands out at most that many snapshots per
 * transaction until the next request resets the counters. The flag is driven by a service property
 * through servicePropertyChanged and by the transaction monitor through update. While the
 * monitor's last Boolean notification is true, the flag is forced on and property changes are held
 * in savedFlag, which is restored when the notification turns false.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.kernel.ConfigChangeListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext4;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.util.AgentCounters;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BusinessTransaction;
import com.fenvetra.ee.rest.controller.request.BTConfigurations;
import com.fenvetra.ee.rest.controller.request.RestRequest2;
import com.fenvetra.ee.util.spi.BooleanFlag;
import com.fenvetra.ee.util.spi.ConfigurationChangeEvent;
import com.fenvetra.ee.util.spi.ValueHolder;
import com.fenvetra.ee.util.javaspecific.BoundedMap;
import com.fenvetra.ee.util.spi.BooleanFlag;
import com.fenvetra.ee.util.spi.ConfigurationChangeEvent;
import com.fenvetra.ee.util.spi.ValueHolder;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class OnDemandSnapshotStrategy implements SnapshotStrategy, ConfigChangeListener, ServicePropertyListener, Observer {
    private static final Logger LOG;
    /**
     * Snapshot count used when a request asks for zero.
     */
    public static final int DEFAULT_INTERVAL = 3;
    private final BooleanFlag suspended = new BooleanFlag(false);
    /**
     * applyConfiguration replaces this map as a whole rather than editing it in place; evaluate
     * reads whichever map is current.
     */
    private final ValueHolder<Map<Long, Integer>> occurrenceMap = new ValueHolder(new HashMap());
    private final BoundedMap<Long, ConfigurationChangeEvent> counters = new BoundedMap();
    private final BoundedMap<Long, String> names = new BoundedMap();
    /**
     * Value of suspended to return to when the monitor's override ends.
     */
    private boolean savedFlag;
    /**
     * True while the transaction monitor's last Boolean notification was true.
     */
    private boolean pending;
    private static final String[] strings = new String[]{decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars(""))};

    static {
        LOG = Logger.getLogger(decodeString(encodeChars("")));
    }

    // Single-character constants carry an extra XOR on their only char.
    private static char[] encodeChars(String s2) {
        char[] chars = s2.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char)(chars[0] ^ 46);
        }
        return chars;
    }

    // Undoes the position-keyed XOR applied to the embedded string constants.
    private static String decodeString(char[] chars) {
        int mask = chars.length;
        int u = 0;
        do {
            char[] cArray = chars;
            int n = u;
            if (mask > n) {
                cArray = chars;
                int n2 = u = u;
                cArray[n2] = (char)(cArray[n2] ^ (u % 5 != 0 ? (u % 5 != 1 ? (u % 5 != 2 ? (u % 5 != 3 ? 46 : 39) : 112) : 38) : 69));
                ++u;
                continue;
            }
            break;
        } while (true);
        return new String(chars).intern();
    }

    public OnDemandSnapshotStrategy(String suspendCounter) {
        // Sends the constructor's value through the same parsing path as later property changes.
        this.servicePropertyChanged(strings[5], strings[1], suspendCounter);
        // If the monitor is already in dev mode, the override is applied at once, as a true
        // notification would apply it.
        boolean suspended = TransactionMonitorAgentService.getTransactionMonitor().isDevMode();
        if (suspended) {
            this.update(null, suspended);
        }
        // Registering last means later dev mode changes arrive through update.
        TransactionMonitorAgentService.getTransactionMonitor().registerObserver(this);
    }

    public SnapshotPolicy getPolicy() {
        return SnapshotPolicy.ON_DEMAND;
    }

    public void updateConfigurations(BTConfigurations configurations) {
    }

    public void updateBusinessTransactions(Collection<BusinessTransaction> bts) {
    }

    public SnapshotConfig2 evaluate(TransactionContext4 context, long btId) {
        // A set flag overrides the per-transaction counts, so every transaction gets a forced
        // snapshot.
        if (this.suspended.get()) {
            return new SnapshotConfig2(true, SnapshotReason.forced());
        }
        Integer intervalInt = this.occurrenceMap.get().get(btId);
        if (intervalInt != null) {
            int interval = intervalInt == 0 ? DEFAULT_INTERVAL : intervalInt;
            ConfigurationChangeEvent oCounter = this.counters.get(btId);
            if (oCounter == null) {
                oCounter = new ConfigurationChangeEvent(0);
                ConfigurationChangeEvent nCounter = this.counters.putIfAbsent(btId, oCounter);
                if (nCounter != null) {
                    oCounter = nCounter;
                }
            }
            // The first check stops incrementing once the count is spent; the second rejects extra
            // threads that passed the first check together. With a count of 3, calls 1 to 3 get
            // snapshots, and call 4 fails the first check, leaving the counter at 3.
            if (oCounter.get() < interval && oCounter.incrementAndGet() <= interval) {
                // The name from the request is attached when one is recorded.
                if (this.names.get(btId) == null) {
                    return new SnapshotConfig2(true, SnapshotReason.onDemand());
                }
                return new SnapshotConfig2(true, SnapshotReason.onDemand(), this.names.get(btId));
            }
        }
        return SnapshotConfig2.defaultInstance;
    }

    boolean hasOccurrence(long btId) {
        return this.occurrenceMap.get().get(btId) != null;
    }

    public void updateRequestConfig(RestRequest2 request) {
    }

    /**
     * Only the one property key is handled. An empty value means false, and any other value goes
     * through Boolean.parseBoolean, so any text other than true, in any case, also gives false.
     */
    public synchronized void servicePropertyChanged(String context, String key, String value) {
        boolean u = AgentCounters.controlFlag != 0;
        if (key.equals(strings[1])) {
            boolean suspend;
            if (StringUtils.isEmpty(value)) {
                suspend = false;
                if (u) {
                    suspend = Boolean.parseBoolean(value);
                }
            } else {
                suspend = Boolean.parseBoolean(value);
            }
            // During the monitor's override the new value is kept for restoreFlag instead of
            // replacing the forced flag.
            if (this.pending) {
                this.savedFlag = suspend;
                if (u) {
                    this.suspended.set(suspend);
                }
            } else {
                this.suspended.set(suspend);
            }
            if (LOG.isDebugEnabled()) {
                LOG.debug((Object)(strings[0] + Boolean.valueOf(suspend).toString() + ""));
            }
        }
    }

    public void applyConfiguration(RestRequest2 request) {
        boolean u = AgentCounters.controlFlag != 0;
        // Old state is cleared before parsing, so a vals[1] that Integer.parseInt rejects throws
        // after the previous request is already gone.
        this.names.clear();
        this.counters.clear();
        this.occurrenceMap.set(new HashMap());
        Map<Long, Object[]> map = request.getSnapshotRequests();
        if (map != null && map.size() > 0) {
            HashMap<Long, Integer> nMap = new HashMap<Long, Integer>();
            for (Long btId : map.keySet()) {
                Object[] vals = map.get((Object)btId);
                // vals[0] holds the name and vals[1] the count, read through toString.
                nMap.put(btId, Integer.parseInt(vals[1].toString()));
                this.names.put(btId, (String)vals[0]);
                if (u) break;
            }
            // The new map is set only once complete. A null or empty request leaves the empty map,
            // so no transaction matches.
            this.occurrenceMap.set(nMap);
        }
    }

    public int parseTrailingNumber(String value) {
        // Parses the text that starts two characters after the start of the last marker; returns 0
        // when the marker is absent.
        int ii = value.lastIndexOf(strings[2]);
        if (ii != -1) {
            return Integer.parseInt(value.substring(ii + 2));
        }
        return 0;
    }

    public static String stripTail(String value) {
        // Any exception is logged as a warning and the input is returned unchanged.
        try {
            return value.substring(0, value.indexOf(""));
        }
        catch (Exception e) {
            LOG.warn((Object)strings[3], (Throwable)e);
            return value;
        }
    }

    String getName(long btId) {
        return this.names.get(btId);
    }

    /**
     * Non-Boolean arguments are ignored. True saves the current flag and forces it on; false
     * restores the saved value, including any property change stored in the meantime. This method
     * and servicePropertyChanged are both synchronized, so pending and savedFlag change together.
     */
    public synchronized void update(Observable obs, Object suspend) {
        if (suspend instanceof Boolean) {
            this.pending = (Boolean)suspend;
            LOG.info((Object)String.format(strings[4], suspend.toString()));
            if (((Boolean)suspend).booleanValue()) {
                this.captureFlag();
                if (AgentCounters.controlFlag == 0) return;
            }
            this.restoreFlag();
        }
    }

    private void captureFlag() {
        this.savedFlag = this.suspended.get();
        this.suspended.set(true);
    }

    private void restoreFlag() {
        this.suspended.set(this.savedFlag);
    }
}
